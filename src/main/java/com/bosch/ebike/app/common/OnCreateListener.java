/*
 * Single-method callback interface that receives a Context on creation.
 */
package com.bosch.ebike.app.common;

import android.content.Context;

public interface OnCreateListener {
    void onCreate(Context context);
}

package com.bosch.ebike.app.common.util;

import android.text.TextWatcher;

/**
 * A TextWatcher whose before/on-change callbacks do nothing, so callers only implement
 * afterTextChanged.
 */
public abstract class SimpleTextWatcher implements TextWatcher {

    /**
     * Empty; subclasses can still override either callback.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}

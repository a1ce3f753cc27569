/*
 * Holder for a single key string that Gson fills; other code can read it but not assign it.
 */
package com.bosch.ebike.app.common.rest.dto

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

class KeyDTO {

    @Expose
    @SerializedName("key")
    var key: String? = null
        private set

}

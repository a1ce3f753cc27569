/*
 * Wraps a list of user events and parses it from a Gson JSON array.
 */
package com.bosch.ebike.app.nyon.userevents

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.reflect.TypeToken

data class UserEventsList(val userEvents: List<UserEvent>) {
    object Parser {
        fun parse(source: JsonArray): UserEventsList {
            // The TypeToken keeps the generic element type, so Gson builds UserEvent objects
            // rather than generic maps.
            val type = object : TypeToken<List<UserEvent>>() {}.type
            val userEventsList: List<UserEvent> = Gson().fromJson(source, type)

            return UserEventsList(userEventsList)
        }
    }
}

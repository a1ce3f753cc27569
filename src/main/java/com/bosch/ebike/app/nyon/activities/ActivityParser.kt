/*
 * Turns JSON shaped as {"root":{"activity_list":[...]}} into Activity objects, one per array
 * element and in array order, binding only @Expose fields.
 */
package com.bosch.ebike.app.nyon.activities

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser

/**
 * @suppress
 */
internal class ActivityParser {

    companion object {

        private const val ROOT_ANNOTATION = "root"

        private const val ACTIVITY_LIST_ANNOTATION = "activity_list"
    }

    fun parseActivities(data: String): List<Activity> {

        val rootObject = JsonParser().parse(data).asJsonObject
        // A missing root or activity_list key makes get return null, so the chained call throws.
        val jsonArray = rootObject.get(ROOT_ANNOTATION).asJsonObject.get(ACTIVITY_LIST_ANNOTATION).asJsonArray
        val gson = GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()

        return jsonArray.map { gson.fromJson(it.asJsonObject, Activity::class.java) }
    }

}

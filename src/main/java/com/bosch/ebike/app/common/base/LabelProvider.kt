/*
 * Contract for a set of label strings: one key and four further values, all read as plain
 * properties.
 */
package com.bosch.ebike.app.common.base

interface LabelProvider {

    val primaryKey: String
    val secondaryValue: String
    val thirdValue: String
    val fourthValue: String
    val fifthValue: String
}

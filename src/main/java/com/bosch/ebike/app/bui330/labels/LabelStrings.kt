/*
 * Supplies fixed label values for LabelProvider: one primary key string plus four further values
 * that all hold the same fixed text.
 */
package com.bosch.ebike.app.bui330.labels

import com.bosch.ebike.app.common.base.LabelProvider

class LabelStrings : LabelProvider {
    override val primaryKey: String = "s_device_add_sp"
    private val registeredKey: String = "s_device_add_sp_registered"

    override val secondaryValue: String = "not implemented"
    override val thirdValue: String = "not implemented"
    override val fourthValue: String = "not implemented"
    override val fifthValue: String = "not implemented"

}

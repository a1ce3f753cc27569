/*
 * Holds one FAQ entry: a question and its ordered answers, which HelpAdapter shows as a group row
 * with child rows.
 */
package com.bosch.ebike.app.ui.settings.general.help

data class HelpItem(
        val question: String,
        val answers: List<FaqPresenter.FaqAnswer>)

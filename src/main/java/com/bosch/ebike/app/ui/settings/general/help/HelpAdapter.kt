/*
 * Backs the FAQ ExpandableListView. Each HelpItem is a group row showing its question, and each of
 * its FaqAnswer entries is a child row showing the module name and the answer text. Both row kinds
 * reuse a recycled view when one is given, and inflate their layout otherwise. Group and child ids
 * are plain positions, and hasStableIds returns false.
 */
package com.bosch.ebike.app.ui.settings.general.help

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bosch.ebike.R

internal class HelpAdapter(private val helpItems: List<HelpItem>) : BaseExpandableListAdapter() {
    override fun getChild(pos: Int, childPos: Int): Any {
        return getAnswer(pos, childPos)
    }

    override fun getChildId(pos: Int, childPos: Int): Long {
        return childPos.toLong()
    }

    override fun getChildView(pos: Int, childPos: Int, last: Boolean, view: View?, parent: ViewGroup): View {

        var v = view
        if (null == v) {
            val chInflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // With a null root, the layout_* attributes on the XML root get no parent
            // LayoutParams, so the list applies default ones.
            v = chInflater.inflate(R.layout.activity_help_answer, null)
        }

        val moduleTextView = v!!.findViewById<View>(R.id.faq_module_name) as TextView
        moduleTextView.text = getAnswer(pos, childPos).moduleName

        val answerTextView = v.findViewById<View>(R.id.faq_answer_item) as TextView
        answerTextView.text = getAnswer(pos, childPos).answerText

        return v
    }

    override fun getChildrenCount(pos: Int): Int {
        return helpItems[pos].answers.size
    }

    override fun getGroup(pos: Int): Any {
        return getItem(pos)
    }

    override fun getGroupCount(): Int {
        return helpItems.size
    }

    override fun getGroupId(pos: Int): Long {
        return pos.toLong()
    }

    override fun getGroupView(pos: Int, exp: Boolean, view: View?, parent: ViewGroup): View {

        var v = view
        if (null == v) {
            val grInflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            v = grInflater.inflate(R.layout.activity_help_question, null)
        }

        val question = v!!.findViewById<View>(R.id.faq_question) as TextView
        val open = v.findViewById<View>(R.id.expandable_image_open) as ImageView
        val close = v.findViewById<View>(R.id.expandable_image_close) as ImageView

        question.text = helpItems[pos].question
        // This toggles the two indicator icons by expansion state. INVISIBLE keeps their space so
        // the question text does not shift.
        if (exp) {
            open.visibility = View.INVISIBLE
            close.visibility = View.VISIBLE
        } else {
            open.visibility = View.VISIBLE
            close.visibility = View.INVISIBLE
        }
        return v
    }

    /**
     * The ids are only positions, so the list must not treat them as identities that survive data
     * changes.
     */
    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * An out-of-range group or child position throws IndexOutOfBoundsException from the list
     * access.
     */
    fun getAnswer(pos: Int, childPos: Int): FaqPresenter.FaqAnswer {
        return helpItems[pos].answers[childPos]
    }

    fun getItem(pos: Int): HelpItem {
        return helpItems[pos]
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }
}

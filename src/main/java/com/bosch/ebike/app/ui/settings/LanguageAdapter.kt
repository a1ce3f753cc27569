/*
 * Feeds an ExpandableListView in which each group row shows a country title and a flag text, and
 * each child row shows one language string. Group rows are inflated from list_group and child rows
 * from the platform's simple_list_item_1, and both reuse a recycled view when one is given.
 * getGroupView stores the measured width of the flag view in flagWidth, and getChildView then
 * indents the child text by that width. Child indentation therefore depends on a group view having
 * been bound and laid out first.
 */
package com.bosch.ebike.app.ui.settings

import android.content.Context
import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import com.bosch.ebike.R
import com.bosch.ebike.app.common.util.LocaleHelper

internal class LanguageAdapter(private val context: Context, private val countryList: ArrayList<LocaleHelper.CountryLanguages>) : BaseExpandableListAdapter() {
    override fun getChild(groupPosition: Int, childPosition: Int): Any {
        // The element is returned as is; getChildView casts it to String, so every languageCodes
        // entry must be a String.
        return countryList[groupPosition].languageCodes[childPosition]
    }

    /**
     * Ids are only the position within the group, so the same id repeats across groups.
     */
    override fun getChildId(pos: Int, childPos: Int): Long {
        return childPos.toLong()
    }

    override fun getChildView(pos: Int, childPos: Int, last: Boolean, view: View?, parent: ViewGroup): View {

        var v = view
        // The inflater is looked up on every call, including when a recycled view is reused.
        val chInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (null == v) {
            v = chInflater.inflate(android.R.layout.simple_list_item_1, parent, false)
        }

        // set the padding of the text of the child to the flag size of the
        // group so the child rows is aligned with the group description.
        val textView = v!!.findViewById<View>(android.R.id.text1) as TextView
        // flagWidth is 0 until a group view has stored a width, so the first child rows can come
        // out unindented.
        textView.setPadding(flagWidth, textView.paddingTop,
                textView.paddingRight, textView.paddingBottom)

        // Context.getColor(int) exists only from API 23; on older devices the text keeps the color
        // from the layout's style.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            textView.setTextColor(context.getColor(R.color.DarkTextPrimary))
        }
        val child = getChild(pos, childPos) as String
        textView.text = child
        return v
    }

    override fun getChildrenCount(pos: Int): Int {
        return countryList[pos].languageCodes.size
    }

    override fun getGroup(pos: Int): Any? {
        return getGroupInfo(pos)
    }

    override fun getGroupCount(): Int {
        return countryList.size
    }

    override fun getGroupId(pos: Int): Long {
        return pos.toLong()
    }

    /**
     * The first value of the pair is the countryCode field and the second is the flag;
     * LanguageSelectorActivity puts a display country name into countryCode.
     */
    fun getGroupInfo(pos: Int): Pair<String, String> {
        return Pair(countryList[pos].countryCode, countryList[pos].flag)
    }

    override fun getGroupView(pos: Int, exp: Boolean, view: View?, parent: ViewGroup): View {
        var v = view
        val grInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        if (null == v) {
            v = grInflater.inflate(R.layout.list_group, parent, false)
        }

        val listFlag = v!!.findViewById<View>(R.id.flag_icon) as TextView
        val listTitleTextView = v.findViewById<View>(R.id.listTitle) as TextView
        val open = v.findViewById<View>(R.id.image_open_icon) as ImageView
        val close = v.findViewById<View>(R.id.image_close_icon) as ImageView

        val info = getGroupInfo(pos)
        listTitleTextView.text = info.first
        listFlag.text = info.second
        // Exactly one of the two icons is visible. INVISIBLE rather than GONE keeps both icons'
        // space, so the row does not shift when it expands.
        if (exp) {
            open.visibility = View.INVISIBLE
            close.visibility = View.VISIBLE
        } else {
            open.visibility = View.VISIBLE
            close.visibility = View.INVISIBLE
        }
        // This reads the width of the same flag_icon view as listFlag. The width is 0 before the
        // view's first layout pass, and each group bind overwrites the value that all children
        // share.
        flagWidth = (v.findViewById<View>(R.id.flag_icon) as TextView).width
        return v
    }

    override fun hasStableIds(): Boolean {
        return true
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return true
    }

    /**
     * This width is written only by getGroupView and read by getChildView; it starts at 0.
     */
    private var flagWidth = 0
}

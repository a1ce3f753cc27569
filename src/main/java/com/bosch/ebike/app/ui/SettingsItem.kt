/*
 * Custom settings row that reads primary text, secondary text, a divider flag and a
 * disclosure-arrow flag from XML attributes, inflates its row layout into itself and applies them
 * in the constructor. Callers can later set a click listener on the inner row and show a start
 * icon.
 */
package com.bosch.ebike.app.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bosch.ebike.R

class SettingsItem(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    init {

        // Read XML attributes
        val styledAttrs = context.obtainStyledAttributes(attrs, com.bosch.ebike.app.R.styleable.SettingsItem, 0, 0)
        // Indexes 0 to 3 must match the attribute order in the SettingsItem styleable; both flags
        // default to false when absent.
        val primaryText = styledAttrs.getString(0)
        val secondaryText = styledAttrs.getString(1)
        val showDivider = styledAttrs.getBoolean(2, false)
        val showDisclosureIndicator = styledAttrs.getBoolean(3, false)
        // All attribute values are read before the TypedArray is recycled.
        styledAttrs.recycle()


        // Inflate the layout
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot true adds the row as this LinearLayout's child, so the findViewById calls
        // below search it.
        layoutInflater.inflate(R.layout.item_selection_layout, this, true)

        // The !! throws if the inflated layout lacks this id.
        val textView = findViewById<TextView>(com.bosch.ebike.app.R.id.item_primary_text)!!
        textView.text = primaryText

        val supportTextView = findViewById<TextView>(com.bosch.ebike.app.R.id.item_secondary_text)!!
        supportTextView.text = secondaryText
        // Looks up the same secondary text view again and forces it visible, even when
        // secondaryText is null.
        val supportText2 = findViewById<TextView>(com.bosch.ebike.app.R.id.item_secondary_text)!!
        supportText2.visibility = android.view.View.VISIBLE

        val divider = findViewById<android.view.View>(com.bosch.ebike.app.R.id.item_divider)!!
        divider.visibility = if (showDivider) android.view.View.VISIBLE else android.view.View.GONE

        val arrow = findViewById<ImageView>(com.bosch.ebike.app.R.id.item_end_icon)!!
        arrow.visibility = if (showDisclosureIndicator) android.view.View.VISIBLE else android.view.View.GONE

        // Same end icon view as arrow: the right-arrow image is always set, while its visibility
        // follows showDisclosureIndicator.
        val icon = findViewById<ImageView>(com.bosch.ebike.app.R.id.item_end_icon)!!
        icon.setImageResource(R.drawable.icon_arrow_right)

    }

    fun setClickListener(listener: OnClickListener) {
        // The listener goes on the inner item_view, not on this LinearLayout.
        findViewById<RelativeLayout>(com.bosch.ebike.app.R.id.item_view)!!.setOnClickListener(listener)
    }

    fun setStartIcon(icon: Int) {
        // Sets the image, then makes the start icon visible; nothing here hides it again.
        findViewById<ImageView>(com.bosch.ebike.app.R.id.item_start_icon)!!.setImageResource(icon)
        findViewById<ImageView>(com.bosch.ebike.app.R.id.item_start_icon)!!.visibility = android.view.View.VISIBLE
    }


}

/*
 * Settings row with a switch that reads primary text, secondary text and a divider flag from XML,
 * sets a light background, inflates its layout into itself and keeps the secondary text, divider
 * and switch views for later calls.
 */
package com.bosch.ebike.app.ui

import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.bosch.ebike.R

class ToggleSettingsItem(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {

    /**
     * These non-null properties must be assigned in init before the constructor finishes.
     */
    private var secondaryTextView: TextView
    private var dividerView: android.view.View
    /**
     * Internal, so code in the same module can read or bind the switch directly.
     */
    internal var switch: Switch

    init {

        // Read XML attributes
        val styledAttrs = context.obtainStyledAttributes(attrs, com.bosch.ebike.app.R.styleable.ToggleSettingsItem, 0, 0)
        val primaryText = styledAttrs.getString(0)
        val secondaryText = styledAttrs.getString(1)
        // Unlike SettingsItem, the divider is shown when the attribute is absent.
        val showDivider = styledAttrs.getBoolean(2, true)
        styledAttrs.recycle()


        // Default background color
        setBackgroundColor(ContextCompat.getColor(context, R.color.LightBackgroundPrimary))

        // Inflate the layout
        val layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // attachToRoot true makes the inflated views children of this row, so findViewById below
        // finds them.
        layoutInflater.inflate(R.layout.toggle_settings_item, this, true)

        findViewById<TextView>(R.id.toggle_primary_text)!!.text = primaryText

        this.secondaryTextView = findViewById<TextView>(R.id.toggle_secondary_text)!!
        secondaryTextView.text = secondaryText

        this.dividerView = findViewById<android.view.View>(R.id.toggle_divider)!!
        dividerView.visibility = if (showDivider) android.view.View.VISIBLE else android.view.View.GONE

        switch = findViewById<Switch>(R.id.toggle_switch)!!
    }

    fun setSecondaryText(text: String) {
        // Replaces the secondary text read from XML at construction.
        secondaryTextView.text = text
    }


}

/*
 * Builds locale display strings with an emoji flag in front and turns placeholders in a string
 * resource into clickable links inside a TextView. getFlag maps a two-letter country code to two
 * code points. setClickableText formats the resource with up to three link texts, then finds each
 * text in the result and attaches its span.
 */
package com.bosch.ebike.app.util

import android.content.Context
import android.support.annotation.StringRes
import android.support.v4.util.Pair
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.widget.TextView
import com.bosch.ebike.app.common.util.AppLog
import java.util.Locale

object CountryFlags {

    @JvmStatic
    fun getDisplayName(locale: Locale): String {
        val country = locale.country
        val flag = getFlag(country)
        return flag + " " + locale.displayCountry + " (" + locale.displayLanguage + ")"
    }

    fun getFlag(countryCode: String): String {
        // Returns an empty string for an empty country or a code of any other length.
        if (countryCode.length != 2) return ""

        val code = countryCode.uppercase(Locale.getDefault())

        // Shift A-Z onto the regional indicator symbols that together render as a flag
        val firstChar = code.codePointAt(0) - 'A'.code + 0x1F1E6
        val secondChar = code.codePointAt(1) - 'A'.code + 0x1F1E6

        // Example: "fr" becomes "FR"; 'F' is 5 past 'A', giving 0x1F1EB, and 'R' is 17 past 'A',
        // giving 0x1F1F7. Codes whose characters are not letters give an empty string.
        return if (Character.isLetter(code[0]) && Character.isLetter(code[1])) {
            String(Character.toChars(firstChar)) + String(Character.toChars(secondChar))
        } else {
            ""
        }

    }

    @JvmStatic
    fun languageTag(locale: Locale): String = locale.language + "-" + locale.country

    @JvmStatic
    fun setClickableText(context: Context,
                 textView: TextView,
                 linkPairs: List<Pair<String?, ClickableSpan>>,
                 @StringRes text: Int) {
        // Link counts other than one, two or three return early and leave the TextView untouched.
        val body: String = when (linkPairs.size) {
            1 -> context.resources.getString(text, linkPairs[0].first)
            2 -> context.resources.getString(text, linkPairs[0].first, linkPairs[1].first)
            3 -> context.resources.getString(text, linkPairs[0].first, linkPairs[1].first, linkPairs[2].first)
            else -> {
                return
            }
        }
        val spannableString = SpannableStringBuilder(body)

        linkPairs.forEach {
            // A null link text is still passed into the formatted body but gets no span.
            val link = it.first ?: return@forEach

            // Only the first occurrence of the link text receives the span.
            val startIndex = body.indexOf(link)
            if (startIndex == -1) {
                logMissingLink(body, link)
                return@forEach
            }
            val endIndex = startIndex + link.length

            spannableString.setSpan(it.second, startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        textView.text = spannableString
        // Without a LinkMovementMethod, taps on the ClickableSpan are not delivered.
        textView.movementMethod = LinkMovementMethod.getInstance()
    }

    private fun logMissingLink(body: String?, link: String?) {
        val message = "Link text '$link' not found in body '$body'"
        AppLog.warn("linkify", message)
    }
}

package com.bosch.ebike.app.common.util;

import android.text.Editable;

import java.util.Arrays;

/**
 * Holds a secret (a password) as a char array, so it can be wiped with {@link #clear()} once it
 * is no longer needed instead of lingering in an immutable String.
 */
public final class SecureString {

    private char[] chars = new char[0];

    public SecureString() {
    }

    public SecureString(CharSequence text) {
        setText(text);
    }

    /**
     * Copies the text of an input field without creating a String.
     */
    public void setFromEditable(Editable editable) {
        setText(editable);
    }

    public void setText(CharSequence text) {
        // The previous secret is overwritten before the new one is taken; null leaves this string
        // empty.
        clear();
        if (text == null) {
            return;
        }
        chars = new char[text.length()];
        // Copied one char at a time, so the text is never turned into a String here.
        for (int i = 0; i < chars.length; i++) {
            chars[i] = text.charAt(i);
        }
    }

    /**
     * @return the secret as a String, for the request body that has to carry it
     */
    public String asString() {
        // The returned String cannot be wiped by clear().
        return new String(chars);
    }

    public int length() {
        return chars.length;
    }

    /**
     * Overwrites the secret and leaves this string empty.
     */
    public void clear() {
        Arrays.fill(chars, '\0');
        chars = new char[0];
    }

    @Override
    public boolean equals(Object other) {
        // Compares the contents, not the identity.
        return other instanceof SecureString && Arrays.equals(chars, ((SecureString) other).chars);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(chars);
    }
}

/*
 * Strips every whitespace character from the value before the preference stores and shows it.
 */
package com.eltaza.otrapp2.views;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * {@link EditTextPreference} that removes all whitespace from the entered email address.
 */
public class EmailEditTextPreference extends EditTextPreference {

    public EmailEditTextPreference(Context context) {

        super(context);
    }

    public EmailEditTextPreference(Context context,
                                   AttributeSet attrs) {

        super(context, attrs);
    }

    public EmailEditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {

        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setText(String text) {

        String correctedEmail = text.replaceAll("\\s", "");
        super.setText(correctedEmail);
    }
}

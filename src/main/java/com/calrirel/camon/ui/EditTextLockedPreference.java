package com.calrirel.camon.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Shows its value but never opens the edit dialog; a click only hands the current text to the
 * change listener.
 */
public class EditTextLockedPreference extends EditTextPreference {

    public EditTextLockedPreference(Context context) {
        super(context);
    }

    public EditTextLockedPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextLockedPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onClick() {
        // Do not open this preference for editing,
        // just notify the change listener with the current value
        callChangeListener(getText());
    }
}

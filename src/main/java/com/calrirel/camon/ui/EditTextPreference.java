/*
 * Extends the library's text preference so the summary shows the current value. The summary
 * declared at construction is kept as a format string, and each setText fills it with the text.
 * When the declared inputType is textPassword, it uses one asterisk per character instead.
 */
package com.calrirel.camon.ui;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;

public class EditTextPreference extends com.takisoft.preferencex.EditTextPreference {

    private static final int textPassword = 0x00000081;

    private boolean mIsPassword;
    private final CharSequence mSummaryFmt;

    public EditTextPreference(Context context) {
        super(context);
        // The summary is captured before any setText formats it, so the original format is reused
        // each time.
        mSummaryFmt = super.getSummary();
    }

    public EditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSummaryFmt = super.getSummary();
        processAttrs(attrs);
    }

    public EditTextPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mSummaryFmt = super.getSummary();
        processAttrs(attrs);
    }

    private void processAttrs(AttributeSet attrs) {
        if (attrs == null)
            return;

        final int count = attrs.getAttributeCount();
        for (int i = 0; i < count; i++) {
            // Only an inputType exactly equal to textPassword sets the password flag.
            if (attrs.getAttributeNameResource(i) == android.R.attr.inputType &&
                    attrs.getAttributeIntValue(i, InputType.TYPE_CLASS_TEXT) == textPassword)
                mIsPassword = true;
        }
    }

    @Override
    public void setText(String text) {
        super.setText(text);
        // mSummaryFmt is still null if setText runs before the constructor body finishes, and a
        // preference with no declared summary skips formatting entirely.
        if (mSummaryFmt != null) {
            if (mIsPassword) {
                StringBuilder password = new StringBuilder();
                // For example, "abc" becomes "***", so only the length shows; null text gives an
                // empty string.
                for (int i = 0; text != null && i < text.length(); i++)
                    password.append("*");
                text = password.toString();
            }
            // The format is expected to take one string argument, and null text is shown as empty.
            setSummary(String.format(mSummaryFmt.toString(), text != null ? text : ""));
        }
    }
}

/*
 * A plain EditText for the dialled number; its two-argument constructor lets layouts inflate it.
 */
package com.prirara.zeo.ui.generic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The dialled number field.
 */
public class PhoneNumberText extends EditText {

    public PhoneNumberText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

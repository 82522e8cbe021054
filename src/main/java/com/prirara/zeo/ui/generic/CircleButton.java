package com.prirara.zeo.ui.generic;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * Round button of the dial pad; its shape is the background drawable.
 */
public class CircleButton extends Button {

    public CircleButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

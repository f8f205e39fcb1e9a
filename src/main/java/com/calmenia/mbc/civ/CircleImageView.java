package com.calmenia.mbc.civ;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Round avatar view; the drawing is done by the circleimageview library.
 */
public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

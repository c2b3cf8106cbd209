/*
 * The same as the bold view, but with the Book weight: each constructor finishes the parent setup
 * and then applies the font file bundled in assets.
 */
package com.tallenor.payments.components;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class GothamGreekBookTextView extends AppCompatTextView {

    public GothamGreekBookTextView(Context context) {
        super(context);
        fixTypeface();
    }

    public GothamGreekBookTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        fixTypeface();
    }

    public GothamGreekBookTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        fixTypeface();
    }

    /**
     * Called last in every constructor, so this asset font wins over any typeface from layout
     * attributes or a default style.
     */
    private void fixTypeface() {
        setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/GothamGRBook.otf"));
    }
}

/*
 * Image button that dims its image while a finger is down and clears the dimming when the touch
 * ends or is cancelled, or when hovering leaves. Every event is then passed on to the normal
 * ImageButton handling, so clicks still work.
 */
package com.dravetro.travelguide;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

public class CustomButton extends ImageButton {

    public CustomButton(Context context) {
        super(context);
    }

    public CustomButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // DST_IN keeps the image scaled by the filter's alpha, 150 of 255 or about 59%
                // opacity; the gray RGB values have no effect in this mode.
                this.setColorFilter(Color.argb(150, 155, 155, 155), PorterDuff.Mode.DST_IN);
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_HOVER_EXIT:
            case MotionEvent.ACTION_UP:
                this.setColorFilter(null);
                break;
        }
        return super.onTouchEvent(event);
    }
}

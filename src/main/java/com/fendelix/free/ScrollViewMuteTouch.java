/*
 * A ScrollView that scrolls by touch only while the stored graph scale ratio equals 1. At any
 * other ratio its own touch handling is skipped.
 */
package com.fendelix.free;

import android.content.Context;
import android.content.ContextWrapper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ScrollViewMuteTouch extends ScrollView {
    /**
     * Kept by each constructor for onTouchEvent, which casts it to ContextWrapper. The view must
     * therefore be created with such a context, as an Activity is.
     */
    private Context context = null;
    

    public ScrollViewMuteTouch(Context context) {
        super(context);
        this.context = context;
    }
    

    public ScrollViewMuteTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }
    

    public ScrollViewMuteTouch(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result = false;
    
        // Check for graphical settings
        float graphScaleRatio = Utilities.loadGraphScaleRatio((ContextWrapper) this.context);
        // An exact float comparison, so only a ratio of exactly 1 passes. Otherwise false is
        // returned, the view reports the event as unhandled, and it does not scroll.
        if (graphScaleRatio == 1) {
            // The return value of the superclass call is ignored; true is returned whenever it
            // ran.
            super.onTouchEvent(ev); 
            result = true;
        }
        
        return result;
    }

}

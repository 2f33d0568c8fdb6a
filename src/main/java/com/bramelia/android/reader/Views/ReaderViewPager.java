/*
 * ViewPager whose swiping can be switched off. While disableTouch is true it neither intercepts
 * nor handles touches, so events reach the child pages and swiping between pages stops.
 */
package com.bramelia.android.reader.Views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class ReaderViewPager extends ViewPager {

    public boolean disableTouch;

    public ReaderViewPager(Context context) {
        super(context);
    }

    public ReaderViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDisableTouch(boolean disableTouch) {
        this.disableTouch = disableTouch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only touch is blocked; page changes made in code still work.
        return !disableTouch && super.onTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return !disableTouch && super.onInterceptTouchEvent(event);
    }
}

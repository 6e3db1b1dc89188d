// Stand-in for the coverflow library's PagerContainer (not served here): a frame around a
// ViewPager that lets the neighbouring pages show beside it and be swiped there too.
package me.crosswall.lib.coverflow.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import androidx.viewpager.widget.ViewPager;

public class PagerContainer extends FrameLayout {

    private ViewPager mPager;

    public PagerContainer(Context context) {
        this(context, null);
    }

    public PagerContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PagerContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClipChildren(false);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mPager = (ViewPager) getChildAt(0);
    }

    public ViewPager getViewPager() {
        return mPager;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Touches beside the pager are moved into its coordinates and handed to it.
        ev.offsetLocation(-mPager.getLeft(), -mPager.getTop());
        // The coverflow library's PagerContainer shifts each event by the pager's centre minus
        // where the touch went down; this stub only subtracts the pager's corner.
        return mPager.dispatchTouchEvent(ev);
    }
}

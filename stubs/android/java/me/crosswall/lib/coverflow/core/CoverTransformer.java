// Stand-in for the coverflow library's CoverTransformer (not served here): shrinks, shifts and
// turns the pages by their distance from the centre page.
package me.crosswall.lib.coverflow.core;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.ViewPager;

public class CoverTransformer implements ViewPager.PageTransformer {

    private final float scale;
    private final float pagerMargin;
    private final float spaceValue;
    private final float rotationY;

    /**
     * scale: size lost one page from the centre; pagerMargin: px between pages; spaceValue: share
     * of the page width added between pages; rotationY: degrees turned one page from the centre.
     */
    public CoverTransformer(float scale, float pagerMargin, float spaceValue, float rotationY) {
        this.scale = scale;
        this.pagerMargin = pagerMargin;
        this.spaceValue = spaceValue;
        this.rotationY = rotationY;
    }

    @Override
    public void transformPage(@NonNull View page, float position) {
        float distance = Math.min(Math.abs(position), 1f);
        float pageScale = 1f - scale * distance;
        page.setScaleX(pageScale);
        page.setScaleY(pageScale);
        page.setTranslationX(position * (pagerMargin + spaceValue * page.getWidth()));
        page.setRotationY(-rotationY * Math.max(-1f, Math.min(1f, position)));
    }
}

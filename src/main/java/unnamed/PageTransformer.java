/*
 * Shrinks and turns ViewPager pages about their vertical axis in proportion to their offset from
 * centre, and resets pages that are off screen or all pages when the effect is off.
 */
package unnamed;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class PageTransformer implements ViewPager.PageTransformer {

    public boolean effectEnabled;
    public int effectAmount;

    public void setEffectEnabled(boolean effectEnabled) {
        this.effectEnabled = effectEnabled;
    }

    public void setEffectAmount(int effectAmount) {
        this.effectAmount = effectAmount;
    }

    @Override
    public void transformPage(View page, float position) {
        if (!effectEnabled || position <= -1 || position >= 1) {
            page.setScaleX(1);
            page.setScaleY(1);
            page.setRotationY(0);
            return;
        }
        // Amount 20 at position 0.5 gives scale 1 − 0.5 × 20 / 100 = 0.9 and rotation −10 degrees.
        float scale = 1 - Math.abs(position) * effectAmount / 100f;
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setRotationY(-position * effectAmount);
    }
}

// Stand-in for a tooltip library: shows a guide tooltip under an anchor view.
package unnamed;

import android.app.Activity;
import android.view.View;

public class TooltipFactory {
    public static GuideTooltip create(Activity activity, View anchor, String text, Object unused) {
        GuideTooltip tooltip = new GuideTooltip(activity, text);
        tooltip.show(anchor);
        return tooltip;
    }
}

// Stand-in for a tooltip library's tooltip: the text in a PopupWindow under the anchor view.
package unnamed;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

public class GuideTooltip {
    public final String text;
    public boolean showing;
    private final PopupWindow popup;

    public GuideTooltip(Context context, String text) {
        this.text = text;
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextColor(Color.WHITE);
        view.setBackgroundColor(0xCC000000);
        view.setPadding(24, 16, 24, 16);
        popup = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        view.setOnClickListener(v -> dismiss());
    }

    public void show(View anchor) {
        popup.showAsDropDown(anchor);
        showing = true;
    }

    public void dismiss() {
        popup.dismiss();
        showing = false;
    }
}

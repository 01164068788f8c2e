/** Stand-in for MaterialTabs' MaterialTab: one tab of a MaterialTabHost, shown as a TextView. */
package it.neokree.materialtabs;

import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.TextView;

public class MaterialTab {
    final TextView view;
    MaterialTabListener listener;
    int position;

    MaterialTab(final MaterialTabHost host) {
        view = new TextView(host.getContext());
        view.setGravity(Gravity.CENTER);
        view.setOnClickListener(v -> host.onTabTapped(this));
    }

    public MaterialTab setText(CharSequence text) {
        view.setText(text);
        return this;
    }

    public MaterialTab setTabListener(MaterialTabListener listener) {
        this.listener = listener;
        return this;
    }

    public int getPosition() {
        return position;
    }

    void setSelected(boolean selected) {
        view.setSelected(selected);
        view.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
        view.setAlpha(selected ? 1f : 0.6f);
    }
}

/** Stand-in for MaterialTabs' MaterialTabHost: a horizontal row of tabs, one selected at a time. */
package it.neokree.materialtabs;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class MaterialTabHost extends LinearLayout {
    private final List<MaterialTab> tabs = new ArrayList<>();
    private int selected = -1;

    public MaterialTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public MaterialTab newTab() {
        return new MaterialTab(this);
    }

    /** Appends the tab; the first tab added starts selected. */
    public void addTab(MaterialTab tab) {
        tab.position = tabs.size();
        tabs.add(tab);
        addView(tab.view, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        setSelectedNavigationItem(selected < 0 ? 0 : selected);
    }

    /** Marks the tab at position selected and the others not, without calling listeners. */
    public void setSelectedNavigationItem(int position) {
        selected = position;
        for (MaterialTab tab : tabs) tab.setSelected(tab.position == position);
    }

    void onTabTapped(MaterialTab tab) {
        if (tab.position == selected) {
            tab.listener.onTabReselected(tab);
            return;
        }
        MaterialTab previous = tabs.get(selected);
        setSelectedNavigationItem(tab.position);
        tab.listener.onTabSelected(tab);
        previous.listener.onTabUnselected(previous);
    }
}

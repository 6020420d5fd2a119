// Stand-in for com.roughike.bottombar.BottomBar (not served): a row of tabs read from the res/xml file named by
// app:bb_tabXmlResource (<tabs><tab id="@+id/.." icon="@drawable/.." title="@string/.."/>..</tabs>). Selecting a tab
// paints it in the active colour (the others in the inactive one) and tells the OnTabSelectListener its id.
package com.roughike.bottombar;

import android.content.Context;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class BottomBar extends LinearLayout {

    private int activeColor;
    private int inactiveColor;
    private int currentPosition;
    private OnTabSelectListener listener;

    public BottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Unless the layout says otherwise: the theme's colorPrimary for the selected tab, grey for the others.
        TypedValue primary = new TypedValue();
        context.getTheme().resolveAttribute(R.attr.colorPrimary, primary, true);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BottomBar);
        activeColor = a.getColor(R.styleable.BottomBar_bb_activeTabColor, primary.data);
        inactiveColor = a.getColor(R.styleable.BottomBar_bb_inactiveTabColor, 0x8A000000);
        int tabXml = a.getResourceId(R.styleable.BottomBar_bb_tabXmlResource, 0);
        a.recycle();
        if (tabXml != 0) {
            readTabs(tabXml);
        }
        updateColors();
    }

    private void readTabs(int tabXml) {
        try (XmlResourceParser parser = getResources().getXml(tabXml)) {
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event != XmlPullParser.START_TAG || !"tab".equals(parser.getName())) {
                    continue;
                }
                int titleRes = parser.getAttributeResourceValue(null, "title", 0);
                BottomBarTab tab = new BottomBarTab(getContext(), parser.getAttributeResourceValue(null, "id", View.NO_ID),
                        parser.getAttributeResourceValue(null, "icon", 0),
                        titleRes != 0 ? getResources().getString(titleRes) : parser.getAttributeValue(null, "title"));
                final int position = getChildCount();
                tab.setOnClickListener(v -> selectTabAtPosition(position));
                addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalStateException("Bad BottomBar tab xml", e);
        }
    }

    private void updateColors() {
        for (int i = 0; i < getChildCount(); i++) {
            getTabAtPosition(i).setColor(i == currentPosition ? activeColor : inactiveColor);
        }
    }

    /** The listener is told at once which tab is selected now, then of each change. */
    public void setOnTabSelectListener(OnTabSelectListener listener) {
        this.listener = listener;
        if (listener != null && getChildCount() > 0) {
            listener.onTabSelected(getTabAtPosition(currentPosition).getId());
        }
    }

    public BottomBarTab getTabAtPosition(int position) {
        return (BottomBarTab) getChildAt(position);
    }

    public int getCurrentTabPosition() {
        return currentPosition;
    }

    /**
     * This stub does not check that the position is in range. The library throws
     * IndexOutOfBoundsException for a position outside its tabs.
     */
    public void selectTabAtPosition(int position) {
        if (position == currentPosition) {
            return;
        }
        currentPosition = position;
        updateColors();
        if (listener != null) {
            listener.onTabSelected(getTabAtPosition(position).getId());
        }
    }

    public void selectTabWithId(int tabId) {
        for (int i = 0; i < getChildCount(); i++) {
            if (getTabAtPosition(i).getId() == tabId) {
                selectTabAtPosition(i);
            }
        }
    }

    public void setActiveTabColor(int color) {
        activeColor = color;
        updateColors();
    }
}

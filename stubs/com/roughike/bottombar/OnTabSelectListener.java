// Stand-in for BottomBar's tab selection callback (library not served): receives the id of the selected tab view.
package com.roughike.bottombar;

public interface OnTabSelectListener {
    void onTabSelected(int tabId);
}

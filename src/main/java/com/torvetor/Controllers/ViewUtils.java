/*
 * Moves a ViewPager one page forward or back with smooth scrolling; ViewPager clamps out-of-range
 * indexes, so ends stay put.
 */
package com.torvetor.Controllers;

import android.support.v4.view.ViewPager;

public class ViewUtils {
    public static void PagerMoveNext(ViewPager pager) {
        int nextItemIndex = pager.getCurrentItem() + 1;
        pager.setCurrentItem(nextItemIndex, true);
    }

    public static void PagerMovePrevious(ViewPager pager) {
        int previousItemIndex = pager.getCurrentItem() - 1;
        pager.setCurrentItem(previousItemIndex, true);
    }
}

/*
 * Pager over a fixed list of page views, one per slot. Each view is added to the container when
 * the pager instantiates its page and removed when it destroys it. Since each page object is its
 * own view, isViewFromObject is an identity check. The same views are reused rather than
 * recreated.
 */
package com.miui.networkassistant.ui.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

/**
 * The main screen's pager: one page view per SIM slot, the list index being the slot number.
 */
public class MainTrafficViewPagerAdapter extends PagerAdapter {
    private final ArrayList<View> mViews;

    public MainTrafficViewPagerAdapter(ArrayList<View> views) {
        mViews = views;
    }

    @Override
    public int getCount() {
        return mViews.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Adding the view again on a later visit works because destroyItem removed it first.
        View view = mViews.get(position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

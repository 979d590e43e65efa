/*
 * Serves a fixed list of prebuilt views as ViewPager pages, adding a page's view to the container
 * on instantiation and removing the same view on destroy.
 */
package com.android.gmacs.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

/**
 * viewPager适配器,
 */

public class ViewPagerAdapter extends PagerAdapter {
    private List<View> views;
    public ViewPagerAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    //需要多少item
    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // The default PagerAdapter result keeps existing pages in place when the data set changes.
        return super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {

        // instantiateItem returns the view itself, so identity comparison identifies the page.
        return view == object;
    }
}

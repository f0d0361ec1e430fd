/*
 * A pager adapter over its own copy of the data list, where the page's view itself is the key
 * object. instantiateItem builds the view with getView and adds it to the container, and
 * destroyItem removes it.
 */
package com.ft.base.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * One page per data entry; each page's view comes from getView.
 */
public abstract class ViewPagerAdapter<T> extends PagerAdapter {

    protected Context context;
    private final List<T> data;

    public ViewPagerAdapter(Context context, List<T> data) {
        this.context = context;
        this.data = new ArrayList<>(data);
    }

    public abstract View getView(ViewGroup container, T data, int position);

    public T getDataAtPosition(int position) {
        // Returns null past the end instead of throwing.
        return position < data.size() ? data.get(position) : null;
    }

    public void setDataAtPosition(T t, int position) {
        // Pads the list with nulls up to the position. For example, with size 2, setting position
        // 4 adds three nulls (indexes 2 to 4) and then sets index 4, so getCount becomes 5.
        while (data.size() <= position) {
            data.add(null);
        }
        data.set(position, t);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Matches because instantiateItem returns the page view as the key.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = getView(container, getDataAtPosition(position), position);
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}

/*
 * Shows the caller's image list by reference, so the caller's changes appear after a notify. Each
 * row loads its picture path with Glide. The row's delete view carries the row's data object as
 * its tag, so a single shared click listener can tell which item was tapped.
 */
package com.ft.login.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.ft.login.R;
import com.ft.login.bean.PhoneImgInfoData;

import java.util.List;

/**
 * The chosen feedback images; each row's del_iv carries its item as the tag and reports clicks to
 * the given listener.
 */
public class PhoneImgAdapter extends BaseAdapter {

    private final Context context;
    private final int itemLayout;
    private final List<PhoneImgInfoData> list;
    private final View.OnClickListener listener;

    public PhoneImgAdapter(Context context, int itemLayout, List<PhoneImgInfoData> list, View.OnClickListener listener) {
        this.context = context;
        this.itemLayout = itemLayout;
        this.list = list;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when there is one, instead of inflating again.
        View view = convertView != null ? convertView : LayoutInflater.from(context).inflate(itemLayout, parent, false);
        PhoneImgInfoData data = list.get(position);
        // Loading into the same ImageView replaces the recycled row's earlier request.
        Glide.with(context).load(data.getPath()).into((ImageView) view.findViewById(R.id.phone_img_iv));
        View delete = view.findViewById(R.id.del_iv);
        // The tag is reset on every bind, so a recycled row reports its current item rather than
        // the old one.
        delete.setTag(data);
        delete.setOnClickListener(listener);
        return view;
    }
}

/*
 * Binds each position's item through the subclass's bindViewDatas, using a ViewHolder built around
 * the single row layout. The adapter works on its own copy of the list; listData is public, so
 * callers change that copy and then notify.
 */
package com.ft.base.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.RecyclerView;

import com.ft.base.adapter.holder.ViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * RecyclerView adapter whose rows are all inflated from one layout and bound through bindViewDatas.
 */
public abstract class ViewHolderRecyclerAdapter<T> extends RecyclerView.Adapter<ViewHolder> {

    protected Context context;
    public List<T> listData;
    private final int layoutId;

    public ViewHolderRecyclerAdapter(Context context, List<T> listData, @LayoutRes int layoutId) {
        this.context = context;
        // Null gives an empty list. A copy is taken, so later changes to the caller's list don't
        // show up.
        this.listData = listData == null ? new ArrayList<>() : new ArrayList<>(listData);
        this.layoutId = layoutId;
    }

    public abstract void bindViewDatas(ViewHolder holder, T item, int position);

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        bindViewDatas(holder, listData.get(position), position);
    }

    @Override
    public int getItemCount() {
        return listData.size();
    }
}

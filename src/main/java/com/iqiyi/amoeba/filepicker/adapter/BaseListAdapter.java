/*
 * Base for ListView adapters. It keeps the context, the item list, the selection listener and two
 * check-box flags that subclasses read in getView. Its setters trigger a redraw.
 */
package com.iqiyi.amoeba.filepicker.adapter;

import android.content.Context;
import android.widget.BaseAdapter;

import com.iqiyi.amoeba.file.FileInfo;

import java.util.List;

public abstract class BaseListAdapter<T> extends BaseAdapter {
    protected OnItemSelectListener listener;

    /**
     * Both flags start as true: checkable shows the boxes, and checkEnabled lets them be tapped.
     */
    protected boolean checkable = true;
    protected boolean checkEnabled = true;
    Context context;
    List<T> items;

    public BaseListAdapter(Context context, List<T> items) {
        this.context = context;
        // The list is stored by reference, not copied.
        this.items = items;
    }

    public Context getContext() {
        return context;
    }

    public interface OnItemSelectListener {
        public void onItemSelected(FileInfo info);
    }

    public void setListener(OnItemSelectListener listener) {
        this.listener = listener;
    }


    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
        notifyDataSetChanged();
    }

    public List<T> getItems() {
        return items;
    }

    public void setCheckEnabled(boolean checkable) {
        this.checkEnabled = checkable;
        notifyDataSetChanged();
    }

    /**
     * Empties the same list that was passed to the constructor and does not call
     * notifyDataSetChanged, so the caller has to refresh the view.
     */
    public void clear() {
        items.clear();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are simply positions, so they change whenever items move.
        return position;
    }
}

/*
 * List adapter base that holds a Context and a list of items, and answers count, item and id from
 * that list; subclasses only supply getView.
 */
package com.iqiyi.amoeba.player;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseItemAdapter<T> extends BaseAdapter {
    protected Context context;

    protected List<T> items;

    public BaseItemAdapter(Context context) {
        this.context = context;
        this.items = new ArrayList<T>();
    }

    public void setItems(List<T> items) {
        // The list is kept by reference, not copied; it must not be null, since getCount calls
        // size on it.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public T getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so an id can point to a different item after setItems.
        return i;
    }

}

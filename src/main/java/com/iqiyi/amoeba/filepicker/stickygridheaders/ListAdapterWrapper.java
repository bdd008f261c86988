/*
 * Passes every item call through to a ListAdapter and reports zero sections with no header views.
 * It forwards the wrapped adapter's change and invalidation events to its own observers, so views
 * bound to the wrapper refresh.
 */
package com.iqiyi.amoeba.filepicker.stickygridheaders;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a plain list adapter as a sticky header adapter without sections.
 */
public class ListAdapterWrapper extends BaseAdapter implements StickyHeaderAdapter {

    private ListAdapter adapter;

    public ListAdapterWrapper(ListAdapter adapter) {
        this.adapter = adapter;
        // A null adapter is accepted: getCount then returns 0 and getItem returns null. The
        // remaining item methods dereference the adapter and need it to be non-null.
        if (adapter != null) {
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    ListAdapterWrapper.this.notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    ListAdapterWrapper.this.notifyDataSetInvalidated();
                }
            });
        }
    }

    @Override
    public int getSectionCount() {
        // With zero sections, and 0 and null returned for any section index, no caller has a
        // section to build a header for.
        return 0;
    }

    @Override
    public int getSectionSize(int section) {
        return 0;
    }

    @Override
    public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
        return null;
    }

    @Override
    public int getCount() {
        return adapter == null ? 0 : adapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return adapter == null ? null : adapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return adapter.getItemId(position);
    }

    @Override
    public int getItemViewType(int position) {
        return adapter.getItemViewType(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return adapter.getView(position, convertView, parent);
    }

    @Override
    public int getViewTypeCount() {
        return adapter.getViewTypeCount();
    }

    @Override
    public boolean hasStableIds() {
        return adapter.hasStableIds();
    }

}

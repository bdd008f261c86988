/*
 * Declares only the contract; implementers supply the number of sections, each section's size and
 * its header view, with convertView offered for reuse as in ListAdapter.getView.
 */
package com.iqiyi.amoeba.filepicker.stickygridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A grid adapter split into sections, each drawn under its own header view.
 */
public interface StickyHeaderAdapter extends ListAdapter {
    int getSectionCount();

    int getSectionSize(int section);

    View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    /**
     * An adapter that gives each position a header id; positions sharing an id share a header.
     */
    interface HeaderIdAdapter extends ListAdapter {
        /**
         * Positions that return equal ids are grouped under one header.
         */
        long getHeaderId(int position);

        View getHeaderView(int position, View convertView, ViewGroup parent);
    }
}

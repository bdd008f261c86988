/*
 * Holds the list, the listeners and the check-box flags shared by audio RecyclerView adapters.
 * Subclasses read these fields directly when binding. Each setter calls notifyDataSetChanged so
 * that visible rows rebind with the new state.
 */
package com.iqiyi.amoeba.filepicker.adapter;

import android.support.v7.widget.RecyclerView;

import com.iqiyi.amoeba.file.FileInfo;
import com.iqiyi.amoeba.filepicker.sort.comparator.FolderFirstNameComparator;

import java.util.Collections;
import java.util.List;

public abstract class BaseAudioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    ClickListener clickListener;
    SelectListener selectListener;
    public List<FileInfo> items;
    /**
     * Check boxes stay hidden until setCheckable(true) is called, while checkEnabled starts as
     * true.
     */
    boolean checkable;
    boolean checkEnabled = true;

    public interface ClickListener {
        void onItemClick(FileInfo fileInfo, int position);
    }

    public interface SelectListener {
        void onSelect(FileInfo fileInfo, int position);
    }

    public void setSelectListener(SelectListener listener) {
        selectListener = listener;
    }

    public void setClickListener(ClickListener listener) {
        clickListener = listener;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /**
     * Sorts the caller's own list in place with FolderFirstNameComparator before storing it, so
     * the caller sees the new order too.
     */
    public void setItems(List<FileInfo> items) {
        this.items = items;
        Collections.sort(items, new FolderFirstNameComparator());
        notifyDataSetChanged();
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
        notifyDataSetChanged();
    }

    public void setCheckEnabled(boolean enabled) {
        this.checkEnabled = enabled;
        notifyDataSetChanged();
    }
}

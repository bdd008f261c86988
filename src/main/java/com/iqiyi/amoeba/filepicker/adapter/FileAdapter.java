/*
 * Lists FileInfo entries as directory rows, as file rows with a size and a check box, and as one
 * trailing "no more" row. Each item's checked flag picks its row type: true selects the directory
 * layout and false the file layout, and position size gives the footer. setItems sorts the list
 * before showing it, using the comparator chosen by sortByName. The check boxes read selection by
 * file path from the shared FileManager. Row taps and check taps both go to the single
 * FileClickListener.
 */
package com.iqiyi.amoeba.filepicker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.iqiyi.amoeba.file.FileInfo;
import com.iqiyi.amoeba.file.FileManager;
import com.iqiyi.amoeba.util.MediaFileUtils;
import com.iqiyi.amoeba.filepicker.FilePickerResources;
import com.iqiyi.amoeba.filepicker.sort.comparator.FolderFirstNameComparator;
import com.iqiyi.amoeba.filepicker.sort.comparator.FolderFirstValueComparator;

import java.util.Collections;
import java.util.List;

public class FileAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private FileClickListener listener;
    public List<FileInfo> items;
    private boolean checkable;
    private boolean checkEnabled = true;
    /**
     * Set from the constructor's checkable argument, so checkable adapters sort with
     * FolderFirstNameComparator and the others with FolderFirstValueComparator; a later
     * setCheckable call does not change it.
     */
    private boolean sortByName = true;
    private Context context;

    public FileAdapter(Context context, boolean checkable) {
        this.checkable = checkable;
        this.sortByName = checkable;
        this.context = context;
    }

    /**
     * Passes the holder's root view and the bind-time position, and is skipped when there is no
     * listener or the position is negative.
     */
    private void onRowClicked(final int position, RecyclerView.ViewHolder holder, View v) {
        if (listener != null && position > -1) {
            listener.onRowClick(holder.itemView, position);
        }
    }


    /**
     * Only the position is reported; the view argument is unused.
     */
    private void onCheckClicked(int position, final View view) {

        listener.onCheck(position);

    }



    @Override
    public int getItemCount() {
        // Adds one extra row for the footer, only when the list is non-empty: 3 items give 4 rows,
        // while a null or empty list gives 0.
        return items == null || items.size() == 0 ? 0 : items.size() + 1;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // the trailing "no more" row has nothing to bind
        if (getItemViewType(position) == 3) return;

        holder.itemView.setOnClickListener(v -> onRowClicked(position, holder, v));

        // Directory rows show only the name.
        if (getItemViewType(position) == 1) {
            ((DirectoryViewHolder) holder).nameView.setText(items.get(position).getFileName());
        } else {
            FileViewHolder viewHolder = ((FileViewHolder) holder);
            viewHolder.nameView.setText(items.get(position).getFileName());
            // The size comes from getSize and is formatted by MediaFileUtils.formatFileSize.
            viewHolder.sizeView.setText(MediaFileUtils.formatFileSize(items.get(position).getSize()));
            // Selection is matched by file path rather than by FileInfo identity, and it is read
            // again on every bind so recycled holders show the current item.
            viewHolder.checkBox.setChecked(FileManager.getInstance().containsFilePath(items.get(position).getFilePath()));

            viewHolder.checkBox.setOnClickListener(v -> onCheckClicked(position, v));

            // With no change listener left on the box, only the click listener above reports taps.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.setEnabled(checkEnabled);
            // GONE removes the box from the layout entirely when selection is off.
            viewHolder.checkBox.setVisibility(checkable ? View.VISIBLE : View.GONE);
        }
    }

    public void setListener(FileClickListener listener) {
        this.listener = listener;
    }

    public void setItems(List<FileInfo> items) {
        this.items = items;
        // Sorts the caller's list in place, so positions sent to the listener index into this
        // sorted order.
        Collections.sort(items, sortByName ? new FolderFirstNameComparator() : new FolderFirstValueComparator());
        notifyDataSetChanged();
    }

    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The footer check must come first, since items.get(size) would be out of range.
        if (position == items.size()) {
            return 3;
        } else if (!items.get(position).checked) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Types match getItemViewType, and anything other than 1 or 2 gets the footer layout.
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(FilePickerResources.Layouts.file_selector_item_tab_file_directory, parent, false);
            return new DirectoryViewHolder(view);
        } else if (viewType == 2) {
            View view = LayoutInflater.from(context).inflate(FilePickerResources.Layouts.file_selector_item_file, parent, false);
            return new FileViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(FilePickerResources.Layouts.file_selector_item_no_more, parent, false);
            return new NoMoreViewHolder(view);
        }
    }

    public void setCheckEnabled(boolean checkable) {
        this.checkEnabled = checkable;
        notifyDataSetChanged();
    }

    public interface FileClickListener {
        void onRowClick(View view, int position);

        void onCheck(int position);
    }

    public class FileViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;
        private TextView sizeView;
        private CheckBox checkBox;

        FileViewHolder(View view) {
            super(view);
            this.nameView = view.findViewById(FilePickerResources.Ids.tv_filename);
            this.sizeView = view.findViewById(FilePickerResources.Ids.tv_filesize);
            this.checkBox = view.findViewById(FilePickerResources.Ids.cb_check);
        }
    }

    public class NoMoreViewHolder extends RecyclerView.ViewHolder {

        NoMoreViewHolder(View view) {
            super(view);
        }
    }

    public class DirectoryViewHolder extends RecyclerView.ViewHolder {

        private TextView nameView;

        DirectoryViewHolder(View view) {
            super(view);
            nameView = view.findViewById(FilePickerResources.Ids.tv_filename);
        }
    }
}

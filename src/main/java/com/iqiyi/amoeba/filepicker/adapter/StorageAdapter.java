/*
 * Lists storage entries from FileItem2 items, each row showing a name, a path line and an icon.
 * Rows whose type is 2 get a root-storage icon and a path whose text before the first slash is
 * coloured. All other rows get a folder icon and the plain path. Taps go to the
 * StorageClickListener with the row's root view and the bind-time position.
 */
package com.iqiyi.amoeba.filepicker.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.iqiyi.amoeba.filepicker.FilePickerResources;
import com.iqiyi.amoeba.filepicker.model.FileItem2;

import java.util.List;

public class StorageAdapter extends RecyclerView.Adapter {
    private List<FileItem2> items;
    private StorageClickListener listener;
    private Context context;

    public StorageAdapter(Context context, List<FileItem2> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Returns the live list, not a copy, so callers can look up the tapped item by position.
     */
    public List<FileItem2> getItems() {
        return items;
    }

    /**
     * Ignored when no listener is set; it reports the holder's root view rather than the tapped
     * view.
     */
    private void onStorageClicked(StorageViewHolder holder, final int position, View view) {
        if (listener != null) {
            listener.onItemClick(holder.itemView, position);
        }
    }


    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public StorageViewHolder inflateViewHolder(ViewGroup viewGroup, int type) {
        View view = LayoutInflater.from(context).inflate(FilePickerResources.Layouts.fragment_storage_item, viewGroup, false);
        return new StorageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bind((StorageViewHolder) holder, position);
    }

    public void setListener(StorageClickListener listener) {
        this.listener = listener;
    }

    public void bind(StorageViewHolder holder, int position) {
        holder.itemView.setOnClickListener(view -> onStorageClicked(holder, position, view));

        // The path goes into the view held as countView, and the name goes into titleView.
        holder.countView.setText(items.get(position).getPath());
        holder.titleView.setText(items.get(position).getName());

        if (items.get(position).type == 2) {
            // highlight the part of the path before the first "/"
            SpannableString title = new SpannableString(items.get(position).getPath());
            // parseColor accepts the #AARRGGBB form used here for the highlighted prefix.
            ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#cc1aa1f7"));
            // The span covers index 0 up to, but not including, the first "/", so
            // "sdcard/Download" colours "sdcard"; SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at
            // either edge out of the span.
            title.setSpan(span, 0, items.get(position).getPath().indexOf("/"), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            // Replaces the plain path set above with the styled version.
            holder.countView.setText(title);
            holder.iconView.setImageResource(FilePickerResources.Drawables.ic_root_storage);
        } else {
            holder.iconView.setImageResource(FilePickerResources.Drawables.ic_item_folder);
        }
    }

    /**
     * Swaps in the new list by reference and redraws every row.
     */
    public void setItems(List<FileItem2> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    class StorageViewHolder extends RecyclerView.ViewHolder {

        private ImageView iconView;
        private TextView countView;
        private TextView titleView;

        StorageViewHolder(View itemView) {
            super(itemView);
            this.iconView = itemView.findViewById(FilePickerResources.Ids.ic_icon);
            this.countView = itemView.findViewById(FilePickerResources.Ids.files_num);
            this.titleView = itemView.findViewById(FilePickerResources.Ids.file_type_title);
        }
    }

    public interface StorageClickListener {
        void onItemClick(View view, int position);
    }
}

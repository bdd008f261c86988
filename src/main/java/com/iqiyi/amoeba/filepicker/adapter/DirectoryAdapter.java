/*
 * Shows one row per FileItem name, with an arrow on every row except the one whose name equals the
 * file_picker_file string. The RecyclerView callbacks delegate creation and binding to the public
 * inflateViewHolder and bind methods. Taps reach the DirectoryClickListener as the row's root view
 * and the position captured at bind time.
 */
package com.iqiyi.amoeba.filepicker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.iqiyi.amoeba.filepicker.FilePickerResources;
import com.iqiyi.amoeba.filepicker.model.FileItem;

import java.util.List;

public class DirectoryAdapter extends RecyclerView.Adapter {
    public List<FileItem> items;
    private Context context;
    private DirectoryClickListener listener;

    public DirectoryAdapter(Context context, List<FileItem> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Does nothing when no listener is set; the holder's root view is reported instead of the
     * tapped view.
     */
    private void onItemClicked(DirectoryViewHolder holder, final int position, View view) {
        if (listener != null) {
            listener.onItemClick(holder.itemView, position);
        }
    }


    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public DirectoryViewHolder inflateViewHolder(ViewGroup viewGroup, int type) {
        View view = LayoutInflater.from(context).inflate(FilePickerResources.Layouts.file_selector_item_file_directory, viewGroup, false);
        return new DirectoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bind((DirectoryViewHolder)holder, position);
    }

    public void setListener(DirectoryClickListener listener) {
        this.listener = listener;
    }

    public void bind(DirectoryViewHolder holder, int position) {
        holder.itemView.setOnClickListener(view -> onItemClicked(holder, position, view));

		// Compares the row name with the localized file_picker_file string; the matching row has
		// its arrow hidden with GONE.
		boolean phone = context.getString(FilePickerResources.string.file_picker_file).equals(items.get(position).name);
        holder.arrowView.setVisibility( phone ? View.GONE : View.VISIBLE);
        holder.nameView.setText(items.get(position).name);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }

    public interface DirectoryClickListener {
        void onItemClick(View view, int position);
    }

    public class DirectoryViewHolder extends RecyclerView.ViewHolder {

        private ImageView arrowView;
        private TextView nameView;

        DirectoryViewHolder(View itemView) {
            super(itemView);
            this.arrowView = itemView.findViewById(FilePickerResources.Ids.iv_arrow);
            this.nameView = itemView.findViewById(FilePickerResources.Ids.tv_name);
        }
    }
}

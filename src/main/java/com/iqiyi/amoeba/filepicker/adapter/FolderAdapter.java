/*
 * Shows one row per FileGroup, with a cover image, a title, a count text and a check box. Glide
 * loads the cover from the group's summary string. The box is ticked only when every path in the
 * group is already in the shared FileManager selection. Row taps and box taps each call
 * notifyDataSetChanged before their own listener, so every row rebinds and recomputes its tick
 * from FileManager.
 */
package com.iqiyi.amoeba.filepicker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.iqiyi.amoeba.file.FileManager;
import com.iqiyi.amoeba.filepicker.FilePickerResources;
import com.iqiyi.amoeba.filepicker.model.FileGroup;

import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter {

    private Context context;
    private List<FileGroup> items;
    private FolderClickListener clickListener;
    private FolderCheckListener checkListener;

    /**
     * When false, the check boxes are disabled, but the rows still respond to taps.
     */
    private boolean enabled = true;

    public FolderAdapter(Context context, List<FileGroup> list) {
        this.context = context;
        this.items = list;
    }


    /**
     * Only reached when clickListener was non-null at bind time, because bind wires the tap only
     * in that case.
     */
    private void onFolderClicked(int position, View view) {
        notifyDataSetChanged();
        clickListener.onClick(view, position);
    }

    /**
     * Only reached when checkListener was non-null at bind time.
     */
    private void onFolderChecked(int position, View view) {
        notifyDataSetChanged();
        checkListener.onCheck(view, position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    public FolderViewHolder inflateViewHolder(ViewGroup viewGroup, int type) {
        return new FolderViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(FilePickerResources.Layouts.item_recyclerview_folder, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        this.bind((FolderViewHolder) holder, position);
    }

    public void setClickListener(FolderClickListener listener) {
        this.clickListener = listener;
    }

    public void setCheckListener(FolderCheckListener listener) {
        this.checkListener = listener;
    }

    /**
     * Redraws so that every bound row picks up the new enabled state.
     */
    public void setItemsEnabled(boolean enable) {
        this.enabled = enable;
        notifyDataSetChanged();
    }

    public void bind(FolderViewHolder holder, int position) {
        FileGroup folder = items.get(position);
        String cover = folder.getSummary();
        String name = folder.getTitle();
        // The getMode value is the number shown in the count text.
        int num = folder.getMode();

        if (!TextUtils.isEmpty(name)) {
            holder.nameView.setText(name);
        }

        // image_num is used as a format string that receives the count from getMode.
        holder.countView.setText(String.format(context.getString(FilePickerResources.string.image_num), num));

        // Centre-crops the image and shows icon_no while loading; AUTOMATIC lets Glide choose what
        // to cache on disk.
        com.bumptech.glide.request.RequestOptions requestOptions = new com.bumptech.glide.request.RequestOptions().centerCrop()
                .placeholder(FilePickerResources.Mipmaps.icon_no)
                .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC);

        // thumbnail(0.2f) first shows a copy at a fifth of full size while the full image loads.
        com.bumptech.glide.Glide.with(context)
                .load(cover)
                .apply(requestOptions)
                .thumbnail(0.2f)
                .into(holder.imageView);

        // Listeners are attached only if they are present at bind time, so one set later takes
        // effect only after the next rebind.
        if (checkListener != null) {
            holder.checkBox.setOnClickListener(v -> onFolderChecked(position, v));
        }

        // the folder counts as selected only when every path in it is selected
        boolean allHasSelect = true;
        // Stops at the first unselected path, and a group with no paths leaves the flag true, so
        // its box shows as ticked.
        for (String p : folder.getPaths()) {
            if (!FileManager.getInstance().containsFilePath(p)) {
                allHasSelect = false;
                break;
            }
        }
        holder.checkBox.setChecked(allHasSelect);

        if (clickListener != null) {
            holder.itemView.setOnClickListener(v -> onFolderClicked(position, v));
        }

        // Applies the adapter-wide flag set by setItemsEnabled.
        holder.checkBox.setEnabled(enabled);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return inflateViewHolder(viewGroup, i);
    }


    public interface FolderClickListener {
        void onClick(View view, int position);
    }

    public interface FolderCheckListener {
        void onCheck(View view, int position);
    }


    class FolderViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private TextView nameView;
        private TextView countView;
        private CheckBox checkBox;

        public FolderViewHolder(View itemView) {
            super(itemView);
            this.imageView = itemView.findViewById(FilePickerResources.Ids.iv_item_imageCover);
            this.nameView = itemView.findViewById(FilePickerResources.Ids.tv_item_folderName);
            this.countView = itemView.findViewById(FilePickerResources.Ids.tv_item_imageSize);
            this.checkBox = itemView.findViewById(FilePickerResources.Ids.album_select);
        }
    }

}

/*
 * Lists video files in a RecyclerView with a footer row after the last item, showing a thumbnail,
 * name, MIME type and formatted duration for each video. The items and the checkable and
 * checkEnabled flags live in the base class, and each setter here replaces its value and redraws
 * everything. Row taps go to the click listener and checkbox taps to the select listener, both
 * with the file and its position. The checkbox state is read from the FileManager singleton.
 */
package com.iqiyi.amoeba.filepicker.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.iqiyi.amoeba.file.FileInfo;
import com.iqiyi.amoeba.file.FileManager;
import com.iqiyi.amoeba.filepicker.FilePickerResources;

import java.util.List;

public class VideoListAdapter extends BaseAudioAdapter {
    /**
     * Used both to inflate rows and as the context for Glide loads.
     */
    private Context context;

    public VideoListAdapter(Context context, boolean checkable) {
        this.checkable = checkable;
        this.context = context;
    }

    private void onItemCheckClicked(int position, View itemView) {
        if (selectListener != null) {
            selectListener.onSelect(items.get(position), position);
        }
    }

    private void onItemClicked(int position, View itemView) {
        // A negative position is ignored; the lambdas pass the position captured at bind time.
        if (clickListener != null && position > -1) {
            clickListener.onItemClick(items.get(position), position);
        }

    }

    @Override
    public int getItemCount() {
        // One extra slot for the footer when there are items: 3 videos give 4 rows, with the
        // footer at position 3. A null or empty list gives 0 rows, so no lone footer appears.
        return items != null && items.size() != 0 ? items.size() + 1 : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
        int viewType = getItemViewType(position);

        // view type 2 is the trailing footer row
        if (viewType == 2) {
            return;
        }

        ItemHolder itemHolder = (ItemHolder) viewHolder;
        // The tap handler captures the position passed to this bind.
        itemHolder.itemView.setOnClickListener(v -> onItemClicked(position, v));
        FileInfo file = items.get(position);
        if (file != null) {

            // Glide loads the file path with a center crop, the MP4 icon as placeholder and
            // automatic disk caching, showing a 20%-size version first via thumbnail(0.2f).
            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                    .centerCrop()
                    .placeholder(FilePickerResources.Icons.icon_mp4)
                    .diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy.AUTOMATIC);
            com.bumptech.glide.Glide.with(context)
                    .load(file.getFilePath())
                    .apply(options)
                    .thumbnail(0.2f)
                    .into(itemHolder.thumbView);
            itemHolder.nameView.setText(file.getFileName()==null?"":file.getFileName());
            // The size view shows the MIME type; a null name or type falls back to an empty
            // string.
            itemHolder.sizeView.setText(file.getMimeType()==null?"":file.getMimeType());
            // The folder field is read as a duration in milliseconds; it must parse as a long, or
            // Long.valueOf throws NumberFormatException.
            String fileDuration = file.getFolder();
            if (fileDuration!=null){
                // Milliseconds become whole seconds, then are split into hours, minutes and
                // seconds: 3725000 ms is 3725 s, which is 1 hour, 2 minutes and 5 seconds, shown
                // as 01:02:05. %02d only pads, so 100 or more hours print with more digits.
                long duration = (Long.valueOf(fileDuration))/1000;
                long hours = duration / 3600; //不足一个小时则为0
                long minutes = (duration % 3600) / 60;
                long seconds = (duration % 3600) % 60;
                String mDuration = String.format("%02d:%02d:%02d", hours, minutes, seconds);

                itemHolder.durationView.setText(mDuration);
            }else {
                // With no duration value, a dashed placeholder is shown instead.
                itemHolder.durationView.setText("--:--:--");
            }

        }
        // These run for every item row, including a null file entry, so a recycled holder always
        // gets fresh checkbox state.
        itemHolder.checkBox.setVisibility(checkable ? View.VISIBLE : View.INVISIBLE);
        itemHolder.checkBox.setChecked(FileManager.getInstance().containsFileInfo(file));
        itemHolder.checkBox.setEnabled(checkEnabled);
        itemHolder.checkBox.setOnClickListener(v -> onItemCheckClicked(position, v));
    }

    @Override
    public void setItems(List<FileInfo> items) {
        this.items = items;
        notifyDataSetChanged();
    }


    @Override
    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Only the slot just past the last item is the footer; every other position is an item
        // row.
        if (position == items.size()) {
            return 2;
        }
        return 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Type 1 inflates a video row; any other type gets the no-more footer layout, which binds
        // nothing.
        if (viewType == 1) {
            View itemView = LayoutInflater.from(context).inflate
                    (FilePickerResources.Layouts.item_video, parent, false);
            return new ItemHolder(itemView);
        } else {
            View view = LayoutInflater.from(context).inflate
                    (FilePickerResources.Layouts.file_selector_item_no_more, parent, false);
            return new FooterHolder(view);
        }

    }

    @Override
    public void setCheckEnabled(boolean checkEnabled) {
        this.checkEnabled = checkEnabled;
        notifyDataSetChanged();
    }

    /**
     * Holds the footer view only; onBindViewHolder returns before touching it.
     */
    static class FooterHolder extends RecyclerView.ViewHolder {
        FooterHolder(View itemView) {
            super(itemView);
        }
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        TextView nameView;
        TextView sizeView;
        ImageView thumbView;
        TextView durationView;

        ItemHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(FilePickerResources.Ids.iv_select);
            nameView = itemView.findViewById(FilePickerResources.Ids.tv_name);
            sizeView = itemView.findViewById(FilePickerResources.Ids.tv_size);
            thumbView = itemView.findViewById(FilePickerResources.Ids.iv_shortcut);
            durationView = itemView.findViewById(FilePickerResources.Ids.tv_duration);
        }

    }

}

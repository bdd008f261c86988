/*
 * Shows audio files in a RecyclerView, followed by one extra trailing "no more" row. getItemCount,
 * getItemViewType and onCreateViewHolder agree on the layout: positions 0 to size-1 are audio rows
 * (type 1), and position size is the footer (type 2). Row taps go to the ClickListener and
 * check-box taps go to the SelectListener, both held by BaseAudioAdapter. The checked state is
 * read from the shared FileManager on each bind.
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
import com.iqiyi.amoeba.filepicker.FilePickerResources;

import java.util.List;

public class AudioAdapter extends BaseAudioAdapter {

    /**
     * Used only to obtain a LayoutInflater in onCreateViewHolder.
     */
    private Context context;

    public AudioAdapter(Context context, boolean checkable) {
        this.checkable = checkable;
        this.context = context;
    }

    /**
     * The position > -1 guard skips negative positions; the view argument is unused.
     */
    private void onRowClicked(int position, View view) {
        if (clickListener != null && position > -1) {
            clickListener.onItemClick(items.get(position), position);
        }

    }

    private void onSelectClicked(int position, View view) {
        if (selectListener != null) {
            selectListener.onSelect(items.get(position), position);
        }

    }

    @Override
    public int getItemCount() {
        // Adds one slot for the footer, but only when there is data: 5 items give 6 rows, while an
        // empty or null list gives 0, so no lone footer appears.
        return items == null || items.size() == 0 ? 0 : items.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // the trailing "no more" row has nothing to bind
        if (getItemViewType(position) == 2) return;

        AudioViewHolder viewHolder = ((AudioViewHolder) holder);
        // The lambda captures the bind-time position, so the listener receives the index the row
        // had when it was last bound.
        viewHolder.itemView.setOnClickListener(v -> {
            onRowClicked(position, v);
        });

        FileInfo info = items.get(position);
        viewHolder.nameView.setText(info.getFileName() == null ? "" : info.getFileName());
        if (info.getMimeType() != null) {
            String cover = info.getMimeType();
            viewHolder.sizeView.setText(cover);
        } else {
            viewHolder.sizeView.setText("");
        }


        // The title fills the artist line, and a null title shows the singer_unknown string
        // resource instead.
        if (info.getTitle() != null) {
            String num = info.getTitle();
            viewHolder.artistView.setText(num);
        } else {
            viewHolder.artistView.setText(FilePickerResources.string.singer_unknown);
        }


        // Check-box visibility, tick, enabled state and click handler are all set again on every
        // bind because holders are recycled.
        viewHolder.checkBox.setVisibility(checkable ? View.VISIBLE : View.INVISIBLE);
        viewHolder.checkBox.setChecked(FileManager.getInstance().containsFileInfo(info));
        viewHolder.checkBox.setEnabled(checkEnabled);
        viewHolder.checkBox.setOnClickListener(v -> onSelectClicked(position, v));
    }

    @Override
    public void setItems(List<FileInfo> data) {
        this.items = data;
        notifyDataSetChanged();
    }

    @Override
    public void setCheckable(boolean checkable) {
        this.checkable = checkable;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // A position equal to size is the footer added by getItemCount; for example, with 5 items,
        // position 5 returns 2.
        if (position == items.size()) {
            return 2;
        } else {
            return 1;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Any type other than 1 gets the footer layout.
        if (viewType == 1) {
            View view = LayoutInflater.from(context).inflate(FilePickerResources.Layouts.item_audio, parent, false);
            return new AudioViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(FilePickerResources.Layouts.file_selector_item_no_more, parent, false);
            return new NoMoreViewHolder(view);
        }
    }

    @Override
    public void setCheckEnabled(boolean checkable) {
        this.checkEnabled = checkable;
        notifyDataSetChanged();
    }

    class AudioViewHolder extends RecyclerView.ViewHolder {

        // 音频名
        TextView nameView;
        // 音频大小
        TextView sizeView;
        // 音频归属歌手
        TextView artistView;
        CheckBox checkBox;

        AudioViewHolder(View viewRoot) {
            super(viewRoot);
            checkBox = viewRoot.findViewById(FilePickerResources.Ids.iv_select);
            nameView = viewRoot.findViewById(FilePickerResources.Ids.tv_name);
            sizeView = viewRoot.findViewById(FilePickerResources.Ids.tv_size);
            artistView = viewRoot.findViewById(FilePickerResources.Ids.audio_artist);
        }


    }

    class NoMoreViewHolder extends RecyclerView.ViewHolder {

        NoMoreViewHolder(View itemView) {
            super(itemView);
        }
    }
}

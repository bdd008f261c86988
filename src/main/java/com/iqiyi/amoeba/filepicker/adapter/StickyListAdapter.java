/*
 * Binds files into a grid with sticky section headers, reading every row and header by position
 * from the FileManager singleton's scanned-file list. Headers are keyed by each file's date-taken
 * value. Their title shows the artist and a per-artist count, and their checkbox is ticked when
 * FileManager holds that date. Tapping a header checkbox reports the date and a shared toggle flag
 * through OnCheckListener. Tapping an item checkbox hands the file to the inherited item listener.
 * The selectable and enabled flags set checkbox visibility and enablement on every bind.
 */
package com.iqiyi.amoeba.filepicker.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.iqiyi.amoeba.file.FileInfo;
import com.iqiyi.amoeba.file.FileManager;
import com.iqiyi.amoeba.filepicker.FilePickerResources;
import com.iqiyi.amoeba.filepicker.stickygridheaders.StickyHeaderAdapter;

import java.util.List;
import java.util.Map;

public class StickyListAdapter extends BaseListAdapter<FileInfo> implements StickyHeaderAdapter.HeaderIdAdapter {
    /**
     * Per-artist counts for header titles, keyed by the artist string exactly as FileInfo returns
     * it.
     */
    private Map<String, Integer> headerCounts;
    private LayoutInflater inflater;
    private OnCheckListener checkListener;
    /**
     * When false, checkboxes are INVISIBLE rather than GONE, so rows keep their layout space.
     */
    private boolean selectable = false;
    private boolean enabled = true;
    /**
     * Static, so every instance of this class shares one flag; it starts false.
     */
    private static boolean toggleState;

    public StickyListAdapter(Context context, List<FileInfo> items
            , Map<String, Integer> headerCounts, boolean selectable) {
        super(context, items);
        this.selectable = selectable;
        this.headerCounts = headerCounts;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Nothing is reported, and the flag stays put, unless a check listener is set and a scanned
     * file exists at this position. Each reported click flips the flag, so the listener sees
     * false, true, false and so on.
     */
    private void onHeaderClicked(int position, View headerView) {
        if (checkListener != null) {
            FileInfo file = FileManager.getInstance().getScannedFile(position);

            if (file != null) {
                checkListener.onCheckChanged(file.getDateTaken(), toggleState);
                toggleState = !toggleState;
            }

        }
    }

    private void onItemClicked(FileInfo file, View itemView) {
        if (listener != null) {
            listener.onItemSelected(file);
        }
    }

    @Override
    public long getHeaderId(int i) {
        FileInfo file = FileManager.getInstance().getScannedFile(i);
      return file != null ? file.getDateTaken() : 0;
    }

    @Override
    public View getHeaderView(final int position, View convertView, ViewGroup parent) {
        StickyListAdapter.HeaderHolder holder;
        View headerView = convertView;

        if (convertView == null) {
            holder = new StickyListAdapter.HeaderHolder();
            headerView = inflater.inflate(FilePickerResources.Layouts.header, parent, false);
            holder.titleView = headerView.findViewById(FilePickerResources.Ids.header);
            holder.checkBox = headerView.findViewById(FilePickerResources.Ids.iv_head_select);
            headerView.setTag(holder);
        } else {
            holder = (StickyListAdapter.HeaderHolder) convertView.getTag();
        }
        // Visibility and enablement are reapplied on every bind because a recycled header still
        // carries its previous state.
        holder.checkBox.setVisibility(selectable ? View.VISIBLE : View.INVISIBLE);
        holder.checkBox.setEnabled(enabled);

        FileInfo file = FileManager.getInstance().getScannedFile(position);
        if (file != null) {
            String artist = file.getArtist();
            // An artist whose entry in headerCounts is 5 is titled with the artist name followed
            // by (5).
            holder.titleView.setText(String.format("%s(%d)", artist, headerCounts.get(artist)));
        }
        boolean checked = file != null && FileManager.getInstance().containsDateTaken(file.getDateTaken());
        holder.checkBox.setChecked(checked);
        // The listener is attached even when selectable is false; an INVISIBLE checkbox receives
        // no taps.
        holder.checkBox.setOnClickListener(v -> onHeaderClicked(position, v));

        return headerView;
    }

    public void setCheckListener(OnCheckListener checkListener) {
        this.checkListener = checkListener;
    }

    /**
     * Switches checkbox visibility for headers and items alike and redraws all rows.
     */
    @Override
    public void setCheckable(boolean checkable) {
        this.selectable = checkable;
        notifyDataSetChanged();
    }

    @Override
    public void setCheckEnabled(boolean checkEnabled) {
        this.enabled = checkEnabled;
        notifyDataSetChanged();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        GridHolder holder;
        View itemView = convertView;

        if (convertView == null) {
            holder = new GridHolder();
            itemView = inflater.inflate(FilePickerResources.Layouts.grid_item, parent, false);
            holder.thumbView = itemView.findViewById(FilePickerResources.Ids.grid_item);
            holder.checkBox = itemView.findViewById(FilePickerResources.Ids.iv_select);
            itemView.setTag(holder);
        } else {
            holder = (GridHolder) convertView.getTag();
        }
        // Same per-bind reset as for headers, since item views are recycled too.
        holder.checkBox.setVisibility(selectable ? View.VISIBLE : View.INVISIBLE);
        holder.checkBox.setEnabled(enabled);

        FileInfo file = FileManager.getInstance().getScannedFile(position);
        // Bound before the null check, so a position with no scanned file still gets a listener
        // that passes null.
        holder.checkBox.setOnClickListener(v -> onItemClicked(file, v));

        if (file != null) {
            // The item box is ticked when FileManager already holds this file. Glide then
            // center-crops the path into the thumbnail, with a placeholder and a cross-fade.
            boolean isBoxChecked = FileManager.getInstance().containsFileInfo(file);
            holder.checkBox.setChecked(isBoxChecked);
            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                    .centerCrop()
                    .placeholder(FilePickerResources.Drawables.friends_sends_pictures_no);
            com.bumptech.glide.Glide.with(itemView.getContext())
                    .load(file.getFilePath())
                    .apply(options)
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                    .into(holder.thumbView);
        }

        return itemView;
    }

    /**
     * The first argument carries the header file's date-taken value.
     */
    public interface OnCheckListener {
        void onCheckChanged(long dateHeader, boolean checked);
    }

    public static class HeaderHolder {
        TextView titleView;
        CheckBox checkBox;
    }

    public static class GridHolder {
        ImageView thumbView;
        CheckBox checkBox;
    }
}

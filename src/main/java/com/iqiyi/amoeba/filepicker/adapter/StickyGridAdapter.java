/*
 * Binds files into a grid with sticky section headers. Every row and header is read by position
 * from the FileManager singleton's checked-file list, not from the list passed to the constructor.
 * Each header is keyed by its file's duration value. Its title shows the album and a count looked
 * up by category, and its checkbox is ticked when FileManager holds that duration. Header checkbox
 * clicks report the duration together with a shared toggle flag, and item checkbox clicks pass the
 * file to the inherited item listener.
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

public class StickyGridAdapter extends BaseListAdapter<FileInfo> implements StickyHeaderAdapter.HeaderIdAdapter {
    public static final String TAG = "i";
    private OnCheckListener checkListener;
    private OnHeaderClickListener headerClickListener;
    /**
     * Counts shown in header titles, keyed by file category; only the reference is stored, so
     * changes the owner makes to the map show on the next bind.
     */
    private Map<Integer, Integer> headerCounts;
    private LayoutInflater inflater;
    /**
     * Static, so one flag is shared by every instance of this class and outlives any single
     * adapter; it starts false.
     */
    private static boolean toggleState;

    public StickyGridAdapter(Context context, List<FileInfo> items, Map<Integer, Integer> headerCounts) {
        super(context, items);
        this.headerCounts = headerCounts;
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Refreshes all rows before notifying the listener; getHeaderView wires this only when
     * headerClickListener is set, which is why the call needs no null check here.
     */
    private void onHeaderClicked(int position, View headerView) {
        notifyDataSetChanged();
        headerClickListener.onHeaderClick(headerView, position);
    }

    private void onItemClicked(FileInfo file, View itemView) {
        if (listener != null) {
            listener.onItemSelected(file);
        }

    }

    /**
     * Reports the header's duration with the current flag and then flips it, so successive clicks
     * alternate: with the flag at false the listener gets false, and the next click gets true. The
     * flag is not read from the checkbox.
     */
    private void onHeaderCheckClicked(int position, View headerView) {
        FileInfo file = FileManager.getInstance().getCheckedFile(position);
        checkListener.onCheckChanged(file.getDuration(), toggleState);

        toggleState = !toggleState;
    }

    @Override
    public long getHeaderId(int i) {
        FileInfo file = FileManager.getInstance().getCheckedFile(i);
        return file != null ? file.getDuration() : 0;
    }

    @Override
    public View getHeaderView(final int position, View convertView, ViewGroup parent) {
        HeaderHolder holder;
        View headerView = convertView;

        // On first use the title and checkbox are looked up once and cached in a holder; recycled
        // views get the holder back from their tag.
        if (convertView == null) {
            holder = new HeaderHolder();
            headerView = inflater.inflate(FilePickerResources.Layouts.header, parent, false);
            holder.titleView = headerView.findViewById(FilePickerResources.Ids.header);
            holder.checkBox = headerView.findViewById(FilePickerResources.Ids.iv_head_select);
            headerView.setTag(holder);
        } else {
            holder = (HeaderHolder) convertView.getTag();
        }

        FileInfo file = FileManager.getInstance().getCheckedFile(position);
        if (file != null) {
            String album = file.getAlbum();
            Integer category = file.getCategory();
            // For album Trip whose category maps to 12 in headerCounts, the title reads Trip(12).
            holder.titleView.setText(String.format("%s(%d)", album, headerCounts.get(category)));
        }
        boolean checked = file != null && FileManager.getInstance().containsDuration(file.getDuration());
        holder.checkBox.setChecked(checked);

        // Handlers are set again on every bind so a recycled header points at its current
        // position.
        if (checkListener != null)
            holder.checkBox.setOnClickListener(v -> onHeaderCheckClicked(position, v));
        if (headerClickListener != null) {
            holder.titleView.setOnClickListener(v -> onHeaderClicked(position, v));
        }
        // checkEnabled comes from the base class; setCheckEnabled below updates it and redraws
        // every row.
        holder.checkBox.setEnabled(checkEnabled);

        return headerView;
    }

    public void setCheckListener(OnCheckListener checkListener) {
        this.checkListener = checkListener;
    }

    public void setHeaderClickListener(OnHeaderClickListener headerClickListener) {
        this.headerClickListener = headerClickListener;
    }

    @Override
    public void setCheckEnabled(boolean checkEnabled) {
        this.checkEnabled = checkEnabled;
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
        // Like headers, rows come from FileManager's checked list by position, and the box is
        // ticked when FileManager already holds this file.
        FileInfo file = FileManager.getInstance().getCheckedFile(position);
        if (file != null) {
            boolean isBoxChecked = FileManager.getInstance().containsFileInfo(file);
            holder.checkBox.setChecked(isBoxChecked);
            // Glide center-crops the image at the file path into the thumbnail, showing the
            // placeholder until it loads and then cross-fading in.
            com.bumptech.glide.request.RequestOptions options = new com.bumptech.glide.request.RequestOptions()
                    .centerCrop()
                    .placeholder(FilePickerResources.Drawables.friends_sends_pictures_no);
            com.bumptech.glide.Glide.with(itemView.getContext())
                    .load(file.getFilePath())
                    .apply(options)
                    .transition(com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions.withCrossFade())
                    .into(holder.thumbView);
        }
        // Bound even when file is null, in which case a click passes null to the item listener.
        holder.checkBox.setOnClickListener(v -> onItemClicked(file, v));

        holder.checkBox.setEnabled(checkEnabled);
        return itemView;
    }

    public interface OnHeaderClickListener {
        void onHeaderClick(View headerView, int position);
    }

    /**
     * The first argument carries the header file's duration value, as passed by
     * onHeaderCheckClicked.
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

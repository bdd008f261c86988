/*
 * Binds FileInfo entries to rows of a ListView-style adapter. It inflates the item_app layout and
 * caches its child views in an AppViewHolder stored as the row's tag. Each bind fills the icon,
 * name, size and version views from the FileInfo, then sets the row's check box from the shared
 * FileManager selection. Tapping the box only forwards the item to the OnItemSelectListener from
 * BaseListAdapter; the tick itself is read again from FileManager on the next bind.
 */
package com.iqiyi.amoeba.filepicker.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.iqiyi.amoeba.file.FileInfo;
import com.iqiyi.amoeba.file.FileManager;
import com.iqiyi.amoeba.filepicker.FilePickerResources;
import com.iqiyi.amoeba.filepicker.image.ApkIconLoader;

import java.util.List;

public class AppAdapter extends BaseListAdapter<FileInfo> {
    /**
     * Picks the row branch in getView; values 1 and 2 are handled, and both inflate item_app.
     */
    private int viewType;
    /**
     * May be null, in which case rows get no icon loaded.
     */
    private ApkIconLoader iconLoader;

    /**
     * The list is held by reference through BaseListAdapter, so changes the caller makes to it
     * show after notifyDataSetChanged.
     */
    public AppAdapter(Context context, boolean checkable, List<FileInfo> items, int viewType, ApkIconLoader iconLoader) {
        super(context, items);
        this.checkable = checkable;
        this.viewType = viewType;
        this.iconLoader = iconLoader;
    }

    /**
     * Reports the row's FileInfo to the listener and does nothing when no listener is set; the
     * view argument is not used.
     */
    private void onItemClicked(FileInfo info, View view) {
        if (listener != null) {
            listener.onItemSelected(info);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Read before the view is built so the click lambda at the end can capture this exact
        // item.
        final FileInfo info = (FileInfo) getItems().get(position);

        CheckableHolder viewHolder = null;

        if (viewType == 1) {
            // A null convertView means no recycled row is available, so one is inflated and its
            // child views are cached in a holder kept as the view's tag, which lets later binds
            // skip findViewById.
            if (convertView == null) {
                convertView = View.inflate(getContext(), FilePickerResources.Layouts.item_app, null);
                viewHolder = new AppViewHolder();
                ((AppViewHolder) viewHolder).iconView = convertView.findViewById(FilePickerResources.Ids.iv_shortcut);
                viewHolder.checkBox = convertView.findViewById(FilePickerResources.Ids.iv_select);
                ((AppViewHolder) viewHolder).versionView = convertView.findViewById(FilePickerResources.Ids.tv_version);
                ((AppViewHolder) viewHolder).nameView = convertView.findViewById(FilePickerResources.Ids.tv_name);
                ((AppViewHolder) viewHolder).sizeView = convertView.findViewById(FilePickerResources.Ids.tv_size);
                convertView.setTag(viewHolder);
            } else {
                // For a recycled row, the holder cached on first inflation is reused.
                viewHolder = (AppViewHolder) convertView.getTag();
            }

            // Fields are filled only for a non-null entry, and a null name or MIME type falls back
            // to an empty string.
            if (getItems() != null && getItems().get(position) != null) {
                if (iconLoader != null) {
                    // Loading is handed to the loader by file path, with the ImageView passed
                    // directly.
                    iconLoader.loadIcon(info.getFilePath(), ((AppViewHolder) viewHolder).iconView);
                }
                ((AppViewHolder) viewHolder).nameView.setText(info.getFileName() == null ? "" : info.getFileName());
                ((AppViewHolder) viewHolder).sizeView.setText(info.getMimeType() == null ? "" : info.getMimeType());

                // The version text is taken from getThumbnailPath.
                String num = String.valueOf(info.getThumbnailPath());
                ((AppViewHolder) viewHolder).versionView.setText(num);
            }
        } else if (viewType == 2) {
            if (convertView == null) {
                convertView = View.inflate(getContext(), FilePickerResources.Layouts.item_app, null);
                viewHolder = new AppViewHolder();
                ((AppViewHolder) viewHolder).iconView = convertView.findViewById(FilePickerResources.Ids.iv_shortcut);
                viewHolder.checkBox = convertView.findViewById(FilePickerResources.Ids.iv_select);
                ((AppViewHolder) viewHolder).versionView = convertView.findViewById(FilePickerResources.Ids.tv_version);
                ((AppViewHolder) viewHolder).nameView = convertView.findViewById(FilePickerResources.Ids.tv_name);
                ((AppViewHolder) viewHolder).sizeView = convertView.findViewById(FilePickerResources.Ids.tv_size);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (AppViewHolder) convertView.getTag();
            }

            if (getItems() != null && getItems().get(position) != null) {
                if (iconLoader != null) {
                    iconLoader.loadIcon(info.getFilePath(), ((AppViewHolder) viewHolder).iconView);
                }
                ((AppViewHolder) viewHolder).nameView.setText(info.getFileName() == null ? "" : info.getFileName());
                ((AppViewHolder) viewHolder).sizeView.setText(info.getMimeType() == null ? "" : info.getMimeType());

                String num = String.valueOf(info.getThumbnailPath());
                ((AppViewHolder) viewHolder).versionView.setText(num);
            }
        }
        assert viewHolder != null;
        // INVISIBLE rather than GONE keeps the box's space, so rows have the same layout whether
        // or not selection is allowed.
        viewHolder.checkBox.setVisibility(checkable ? View.VISIBLE : View.INVISIBLE);
        // The checked state comes from the shared FileManager, not from the holder, so a recycled
        // row never carries over the previous item's tick.
        viewHolder.checkBox.setChecked(FileManager.getInstance().containsFileInfo(info));
        viewHolder.checkBox.setEnabled(checkEnabled);
        // Set on every bind so a recycled box reports the item shown now, not the one it was first
        // bound to.
        viewHolder.checkBox.setOnClickListener(v -> onItemClicked(info, v));


        return convertView;
    }

    /**
     * Holder for item_app rows whose fields are looked up once, on inflation.
     */
    static class AppViewHolder extends CheckableHolder {
        // 文件头像
        ImageView iconView;
        // 文件名字
        TextView nameView;
        // 文件版本
        TextView versionView;
        // 文件大小
        TextView sizeView;
    }

    /**
     * A common base lets the shared check-box code at the end of getView work on any holder type.
     */
    static class CheckableHolder {
        CheckBox checkBox;
    }
}

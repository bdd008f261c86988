/*
 * Shows a list of devices, each row with an avatar icon and a name, and runs a single-selection
 * mode over it. When a position is selected, only that row stays fully opaque and enabled and
 * shows its cancel hint; every other row is dimmed to 0.2 alpha and disabled. The adapter itself
 * is the click listener for every row: bindItem stores the row position in the view's tag, and
 * onClick reads it back. onClick forwards a click to the OnItemClickListener only when nothing is
 * selected or the clicked row is the selected one. The device list is held by reference, so
 * updateDevices refills the caller's list in place.
 */
package com.iqiyi.amoeba.ui;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.iqiyi.amoeba.avatar.AvatarRegistry;
import com.iqiyi.amoeba.util.CollectionUtils;
import com.iqiyi.amoeba.sdk.device.CommonDevice;
import com.iqiyi.shareeasy.R;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder>
    implements View.OnClickListener {

  public interface OnItemClickListener {
    void onItemClick(View view, int position);
  }

  private List<CommonDevice> devices;
  private OnItemClickListener listener = null;

  /**
   * -1 means no selection, and any negative value is treated the same way by bindItem and onClick.
   */
  private int selectedPosition = -1;
  /**
   * When this is false, every row is dimmed and disabled whatever selectedPosition holds.
   */
  private boolean selectionEnabled = true;

  public DeviceAdapter(List<CommonDevice> devices) {
    this.devices = devices;
  }

  @Override public int getItemCount() {
    return CollectionUtils.size(devices);
  }

  public DeviceViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
    View v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.device_item, parent, false);
    DeviceViewHolder vh = new DeviceViewHolder(v);
    // One listener serves all rows, so the row is identified only through the tag set in bindItem.
    v.setOnClickListener(this);
    return vh;
  }

  public void setSelectedPosition(int selectedPos, boolean enabled) {
    this.selectedPosition = selectedPos;
    this.selectionEnabled = enabled;
    // A full refresh is needed because the appearance of every row depends on the selection.
    notifyDataSetChanged();
  }

  @Override public void onBindViewHolder(DeviceViewHolder holder, int position) {
    bindItem(holder, position);
  }

  public void setOnItemClickListener(OnItemClickListener listener) {
    this.listener = listener;
  }

  public void bindItem(DeviceViewHolder selectionViewHolder, int position) {
    CommonDevice device = devices.get(position);
    selectionViewHolder.icon.setImageResource(
        AvatarRegistry.getInstance().getResId(device.getFlags()));
    selectionViewHolder.nameView.setText(device.getName());
    // onClick casts this tag back to int, so it must stay an Integer position.
    selectionViewHolder.itemView.setTag(position);

    if (selectionEnabled) {
      if (getSelectedPosition() < 0) {
        selectionViewHolder.itemView.setAlpha(1f);
        selectionViewHolder.itemView.setEnabled(true);
      } else {
        if (position == getSelectedPosition()) {
          selectionViewHolder.itemView.setAlpha(1f);
          selectionViewHolder.itemView.setEnabled(true);
          selectionViewHolder.cancelHint.setVisibility(View.VISIBLE);
          // This return skips the hide below, so the selected row keeps its cancel hint visible.
          return;
        } else {
          selectionViewHolder.itemView.setAlpha(0.2f);
          selectionViewHolder.itemView.setEnabled(false);
        }
      }
    } else {
      selectionViewHolder.itemView.setAlpha(0.2f);
      selectionViewHolder.itemView.setEnabled(false);
    }
    // Holders are recycled, so a row that earlier showed the hint as the selected row must hide it
    // again here.
    selectionViewHolder.cancelHint.setVisibility(View.GONE);
  }

  public void updateDevices(List<CommonDevice> devices) {
    // A null list is replaced by a new ArrayList, so the first update after a null constructor
    // argument still works.
    if (this.devices == null) {
      this.devices = new ArrayList<>();
    }

    this.devices.clear();
    this.devices.addAll(devices);
    notifyDataSetChanged();
  }

  public int getSelectedPosition() {
    return selectedPosition;
  }

  @Override public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    return inflateViewHolder(parent, viewType);
  }

  public void clearSelection() {
    selectedPosition = -1;
    notifyDataSetChanged();
  }

  public CommonDevice getDevice(int position) {
    // Returns null when the list is null or empty, or when the position is at or beyond the item
    // count.
    if (!CollectionUtils.isEmpty(devices)
        && position < getItemCount()) {
      return devices.get(position);
    } else {
      return null;
    }
  }


  @Override public void onClick(View v) {
    if (listener != null) {
      // For example, with position 2 selected, a tap on row 2 is forwarded and a tap on row 0 only
      // logs a warning; with nothing selected (-1), every tap is forwarded.
      if ((getSelectedPosition() == (int) v.getTag()) || (getSelectedPosition() < 0)) {
        Log.i("DeviceAdapter", "onClick, position is " + v.getTag() + ", Device name is " + devices
            .get((int) v.getTag()).getName());
        listener.onItemClick(v, (int) v.getTag());
      } else {
        Log.w("DeviceAdapter", "Can not be clicked when other item is selected!");
      }
    }
  }

  static class DeviceViewHolder extends RecyclerView.ViewHolder {
    ImageView icon;
    TextView nameView;
    TextView cancelHint;

    public DeviceViewHolder(View itemView) {
      super(itemView);
      icon = itemView.findViewById(R.id.device_image);
      nameView = itemView.findViewById(R.id.device_name);
      cancelHint = itemView.findViewById(R.id.click_to_cancel);
    }
  }
}

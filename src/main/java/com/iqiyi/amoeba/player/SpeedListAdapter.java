/*
 * Renders PlayerSpeedInfo items as single text rows, reusing the recycled row view when the list
 * supplies one.
 */
package com.iqiyi.amoeba.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class SpeedListAdapter extends BaseItemAdapter<PlayerSpeedInfo> {

    public SpeedListAdapter(Context context) {
        super(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View v;
        // Inflating with the parent but attachToRoot false gives the row the parent's layout
        // params without adding it to the parent; the list adds it.
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            v = layoutInflater.inflate(R.layout.adapter_player_speed, viewGroup, false);
        } else {
            v = convertView;
        }
        PlayerSpeedInfo info = items.get(position);
        TextView tv = v.findViewById(R.id.tv_player_speed);
        tv.setText(info.getDesc());
        // Selected state lets the row's text use its selected appearance, so the chosen speed
        // stands out.
        tv.setSelected(info.isSelected());
        return v;
    }
}

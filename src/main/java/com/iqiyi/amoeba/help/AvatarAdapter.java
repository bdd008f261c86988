/*
 * Supplies a RecyclerView with one image cell per resource ID held by the AvatarRegistry
 * singleton, querying the registry afresh on every count and bind call. Each cell shows the
 * drawable at its adapter position and carries that position as the image's tag.
 */
package com.iqiyi.amoeba.help;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.iqiyi.amoeba.avatar.AvatarRegistry;
import com.iqiyi.shareeasy.R;

public class AvatarAdapter extends RecyclerView.Adapter<AvatarAdapter.ImageViewHolder> {


    @Override
    public int getItemCount() {
        return AvatarRegistry.getInstance().getResIds().size();
    }


    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        // The layout is inflated with attachToRoot false because RecyclerView attaches item views
        // itself.
        return new ImageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.avatar_item_image_over, parent, false));
    }


    @Override
    public void onBindViewHolder(ImageViewHolder holder, int position) {
        holder.imageView.setImageResource(AvatarRegistry.getInstance().getResId(position));
        // With the tag set, code that holds only the ImageView can still learn which registry
        // index it displays.
        holder.imageView.setTag(position);
    }


    class ImageViewHolder extends RecyclerView.ViewHolder {

        ImageView imageView;

        ImageViewHolder(View itemView) {
            super(itemView);

            imageView = itemView.findViewById(R.id.image);

            // Clicks on the image are consumed without any action
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }
    }

}

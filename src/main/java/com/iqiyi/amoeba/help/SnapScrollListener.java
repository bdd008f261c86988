/*
 * Snaps a RecyclerView driven by AvatarOverFlyingLayoutManager to the nearest item once scrolling
 * goes idle. It forwards every scroll state, and the selected position, to that manager's
 * listener. pendingSnap marks that this listener has just started its own snap scroll, so a
 * following idle report selects instead of snapping again.
 */
package com.iqiyi.amoeba.help;

import android.support.v7.widget.RecyclerView;

public class SnapScrollListener extends RecyclerView.OnScrollListener {


    private boolean pendingSnap = false;


    public SnapScrollListener() {
    }


    @Override
    public void onScrollStateChanged(RecyclerView recycler, int state) {
        super.onScrollStateChanged(recycler, state);


        // The cast requires the RecyclerView to use AvatarOverFlyingLayoutManager; any other
        // layout manager throws ClassCastException here.
        AvatarOverFlyingLayoutManager settings = (AvatarOverFlyingLayoutManager) recycler.getLayoutManager();

        if (settings.listener != null) {
            settings.listener.onScrollStateChanged(state);
        }

        switch(state) {


            case RecyclerView.SCROLL_STATE_IDLE:
                if (pendingSnap) {
                    if (settings.listener != null) {
                        settings.listener.onPositionSelected(settings.getCurrentIndex());
                    }

                } else {
                    // The result is the signed pixel distance to the nearest item. With
                    // itemSpacing 100 and scrollOffset 230, index 2 is nearest and the result is
                    // 200 - 230 = -30.
                    final int snapOffset = settings.getSnapOffset();
                    if (snapOffset != 0) {
                        // orientation 0 is horizontal
                        if (settings.getOrientation() == 0) {
                            recycler.smoothScrollBy(snapOffset, 0);
                        } else {
                            recycler.smoothScrollBy(0, snapOffset);
                        }
                        // keep the flag until the snap scroll comes to rest
                        pendingSnap = true;
                        // Returning here skips the reset below, so pendingSnap survives this call.
                        return;
                    } else {
                        if (settings.listener != null) {
                            settings.listener.onPositionSelected(settings.getCurrentIndex());
                        }
                    }
                }
                break;

        }

        // Each of these states clears the flag, so it lasts only until the next state callback
        // after a snap starts.
        if (state == RecyclerView.SCROLL_STATE_IDLE || state == RecyclerView.SCROLL_STATE_DRAGGING
                || state == RecyclerView.SCROLL_STATE_SETTLING) {
            pendingSnap = false;
        }
    }



}

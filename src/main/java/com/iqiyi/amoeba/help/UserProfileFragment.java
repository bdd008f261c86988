/*
 * Loads the saved avatar position and device name into the views in onViewCreated, and then tracks
 * the avatar picked while the list scrolls. onSaveClick compares the edits with the stored values
 * to send stat events, writes both values back, passes them to AmoebaConnection and closes the
 * host activity. Nothing is stored unless save is pressed.
 */
package com.iqiyi.amoeba.help;

import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.iqiyi.amoeba.fragment.BaseFragment;
import com.iqiyi.amoeba.pingback.PingbackSender;
import com.iqiyi.amoeba.pingback.StatConstants;
import com.iqiyi.amoeba.prefs.AppPreferences;
import com.iqiyi.amoeba.sdk.manager.AmoebaConnection;
import com.iqiyi.shareeasy.R;

import java.util.HashMap;
import java.util.Map;

/**
 * The profile: a horizontal avatar picker and the device name. Saving stores both and hands them
 * to the transfer SDK, so other phones see them.
 */
public class UserProfileFragment extends BaseFragment {

    private EditText nameEdit;
    /**
     * Avatar position in the list. It starts from the saved value and changes as the list scrolls,
     * but reaches the preferences only on save.
     */
    private int avatarId;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_user_profile;
    }

    /**
     * Left empty; the views are set up in onViewCreated instead.
     */
    @Override
    protected void initView(Bundle savedInstanceState) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        AppPreferences prefs = AppPreferences.getInstance();
        avatarId = prefs.getAvatarId();

        AvatarOverFlyingLayoutManager layoutManager = new AvatarOverFlyingLayoutManager(0.75f,
                getResources().getDimensionPixelSize(R.dimen.profile_avatar_overlap), 0);
        layoutManager.setOnPositionChangedListener(new AvatarOverFlyingLayoutManager.OnPositionChangedListener() {
            @Override
            public void onPositionSelected(int position) {
                // Only the local field changes, so leaving the screen without saving drops the
                // choice.
                avatarId = position;
            }

            @Override
            public void onScrollStateChanged(int state) {
            }
        });
        RecyclerView avatarList = view.findViewById(R.id.rv_avatar);
        avatarList.setLayoutManager(layoutManager);
        avatarList.setAdapter(new AvatarAdapter());
        avatarList.addOnScrollListener(new SnapScrollListener());
        // The saved avatar id is used directly as the list position, so the list opens on the
        // stored avatar.
        layoutManager.scrollToPosition(avatarId);

        nameEdit = view.findViewById(R.id.et_device_name);
        nameEdit.setText(prefs.getDeviceName());
        view.findViewById(R.id.btn_save).setOnClickListener(this::onSaveClick);
    }

    private void onSaveClick(View v) {
        AppPreferences prefs = AppPreferences.getInstance();
        String name = nameEdit.getText().toString();
        PingbackSender sender = PingbackSender.getInstance();
        // The comparisons run before the new values are written; after setAvatarId and
        // setDeviceName they would always match.
        if (avatarId != prefs.getAvatarId()) {
            sender.sendRseatClick(StatConstants.grxxTag, "", StatConstants.grxxTag, StatConstants.grxxtxxgTag);
        }
        if (!name.equals(prefs.getDeviceName())) {
            sender.sendRseatClick(StatConstants.grxxTag, "", StatConstants.grxxTag, StatConstants.grxxncxgTag);
        }
        // The save event is always sent. Example: if only the name changed, two events go out, one
        // for the name and one for the save.
        sender.sendRseatClick(StatConstants.grxxTag, "", StatConstants.grxxTag, StatConstants.grxxbcanTag);

        prefs.setAvatarId(avatarId);
        prefs.setDeviceName(name);
        // Hands the new name and avatar to the connection layer, so peers see them after the save.
        AmoebaConnection.getInstance().setPeerPriority(name, avatarId);
        getActivity().finish();
    }

    @Override
    protected Map<String, String> getStatParams() {
        Map<String, String> params = new HashMap<>();
        // Both s2 and s3 carry the same profile tag.
        params.put("s2", StatConstants.grxxTag);
        params.put("s3", StatConstants.grxxTag);
        return params;
    }
}

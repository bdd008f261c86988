/*
 * Hosts a UserProfileFragment through SingleFragmentActivity, creating a new fragment each time
 * createFragment runs, and titles the screen with the profile settings string.
 */
package com.iqiyi.amoeba.help;

import android.support.v4.app.Fragment;

import com.iqiyi.amoeba.ui2.SingleFragmentActivity;
import com.iqiyi.shareeasy.R;

public class UserProfileActivity extends SingleFragmentActivity{

    private UserProfileFragment profileFragment;

    @Override
    protected Fragment createFragment() {
        profileFragment = new UserProfileFragment();
        return profileFragment;
    }

    @Override
    protected int getTitleResId() {
        return R.string.profile_setting;
    }

}

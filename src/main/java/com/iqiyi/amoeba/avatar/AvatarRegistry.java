/*
 * Eager singleton that maps avatar ids 0 to 4 to drawables, filled once in the constructor;
 * getResId returns avatar_0 for any other id.
 */
package com.iqiyi.amoeba.avatar;

import com.iqiyi.shareeasy.R;

import java.util.HashMap;
import java.util.Map;

public class AvatarRegistry {
    private static final AvatarRegistry instance = new AvatarRegistry();

    private Map<Integer, Integer> avatarResIds;

    public static AvatarRegistry getInstance() {
        return instance;
    }

    private AvatarRegistry() {
        avatarResIds = new HashMap<>();

        avatarResIds.put(0, R.drawable.avatar_0);
        avatarResIds.put(1, R.drawable.avatar_1);
        avatarResIds.put(2, R.drawable.avatar_2);
        avatarResIds.put(3, R.drawable.avatar_3);
        avatarResIds.put(4, R.drawable.avatar_4);
    }

    public int getResId(int avatarId) {
        Integer resId =  avatarResIds.get(avatarId);
        if (resId == null) return R.drawable.avatar_0;
        return resId;
    }

    /**
     * Hands out the live map, so changes a caller makes to it affect every later lookup.
     */
    public Map<Integer, Integer> getResIds() {
        return avatarResIds;
    }
}

/*
 * Routes a back press down a fragment tree. The newest visible fragment that implements
 * BackPressHandler gets the first chance, and if no fragment consumes the press, the manager's
 * back stack is popped. BaseFragment recurses through handleFragmentBack, so nested child managers
 * are tried before their parent's stack.
 */
package com.iqiyi.amoeba.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.List;

/**
 * Description: 处理内嵌fragment的回退问题
 */
public class BackPressUtils {

    /**
     * 处理内嵌fragment的回退
     */
    public static boolean handleFragmentBack(Fragment rootFragment) {
        FragmentManager manager = rootFragment.getChildFragmentManager();
        return handleManagerBack(manager);
    }

    /**
     * 处理内嵌fragment的回退
     */
    public static boolean handleActivityBack(FragmentActivity activity) {
        FragmentManager manager = activity.getSupportFragmentManager();
        return handleManagerBack(manager);
    }

    /**
     * 处理内嵌fragment的回退
     */
    public static boolean handleManagerBack(FragmentManager manager) {

        List<Fragment> fragments = manager.getFragments();
        if (fragments == null) {
            return false;
        }

        // 从最新添加的fragment开始回退
        for (int i = fragments.size() - 1; i >= 0; i--) {
            Fragment fragment = fragments.get(i);
            if (canHandleBack(fragment)) {
                return true;
            }
        }

        // Only reached when no fragment consumed the press; popping one entry counts as handled,
        // so the caller does not fall back to default handling.
        if (manager.getBackStackEntryCount() > 0) {
            manager.popBackStack();
            return true;
        }

        return false;
    }

    /**
     * 判断该fragment是否可以处理回退逻辑
     */
    public static boolean canHandleBack(Fragment fragment) {
        // The && chain stops at the first false, so handleBackPress is only called on fragments
        // that are visible and have the user-visible hint set; hidden fragments are never asked.
        return fragment != null
                && fragment.isVisible()
                && fragment.getUserVisibleHint()
                && fragment instanceof BackPressHandler
                && ((BackPressHandler) fragment).handleBackPress();
    }

}

/*
 * Shows toasts: a plain short toast, and a bubble toast whose view is placed so its bottom edge
 * sits at a given point, with its arrow shifted toward x. The bubble reuses one static Toast
 * across calls until cancel clears it. If building or showing the bubble throws, a long plain
 * toast is posted to the main thread instead.
 */
package com.iqiyi.amoeba.util;

import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.iqiyi.amoeba.common.R;

public class ToastUtils {
    /**
     * Shared by showBubbleToast calls; it is built with the Context of the first call after cancel
     * and is reused until cancel sets it to null.
     */
    static Toast toast;

    public static void cancel() {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
    }

    /**
     * A plain short toast with the given text.
     */
    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    public static void showBubbleToast(Context context, String text, int x, int y) {
        if (context == null) {
            return;
        }
        try {
            if (toast == null) {
                toast = new Toast(context);
            }
            View toastv = LayoutInflater.from(context).inflate(R.layout.common_bubble_layout, null);
            TextView txt = toastv.findViewById(R.id.toast_text);
            txt.setText(text);
            // Measuring with UNSPECIFIED gives the bubble's natural size, which the offsets below
            // need before the view is shown.
            toastv.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            int viewWidth = toastv.getMeasuredWidth();
            int viewHeight = toastv.getMeasuredHeight();
            int LL = Gravity.START | Gravity.TOP;
            int LR = Gravity.END | Gravity.TOP;
            int CT = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
            int screenWidth;
            Point point = new Point();
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            // getRealSize includes the system bars on API 17 and later; older versions fall back
            // to getSize.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                display.getRealSize(point);
            } else {
                display.getSize(point);
            }
            screenWidth = point.x;
            int statusBarHeight = 0;
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            }
            if (x == screenWidth / 2) {
                toastv.findViewById(R.id.bubble_arrow).setTranslationX(0);
                // The top offset subtracts the status bar height and the bubble height from y,
                // placing the bubble's bottom at y.
                toast.setGravity(CT, 0, y - statusBarHeight - viewHeight);
            } else if (x < screenWidth / 2) {
                // In the left half the bubble is pinned to the start edge, and the arrow moves
                // from the bubble's centre to x. For example, viewWidth 200 and x 150 shift it by
                // 50.
                toastv.findViewById(R.id.bubble_arrow).setTranslationX(x - viewWidth / 2);
                toast.setGravity(LL, 0, y - statusBarHeight - viewHeight);
            } else {
                // In the right half the bubble is pinned to the end edge. For example, screenWidth
                // 1080, viewWidth 200 and x 900 give 100 - 1080 + 900 = -80, moving the arrow left
                // from the centre at 980 to 900.
                toastv.findViewById(R.id.bubble_arrow).setTranslationX(viewWidth / 2 - screenWidth + x);
                toast.setGravity(LR, 0, y - statusBarHeight - viewHeight);
            }
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(toastv);
            toast.show();
        } catch (Exception e) {
            // A plain toast instead, posted to the main thread, which has a Looper for it.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, text, Toast.LENGTH_LONG).show());
        }
    }
}

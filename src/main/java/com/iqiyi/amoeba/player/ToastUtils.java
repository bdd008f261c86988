package com.iqiyi.amoeba.player;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One shared Toast and its re-show Timer, reused by showBubbleToast until cancelToast clears them.
 */
public class ToastUtils {

    static Toast toast;
    private static Timer timer;

    private static Object getPrivateField(Object object, String fieldName) throws IllegalAccessException, NoSuchFieldException {
        Field field = object.getClass().getDeclaredField(fieldName);
        if (field != null) {
            field.setAccessible(true);
            return field.get(object);
        }
        return null;
    }

    /**
     * context is unused; clearing the field makes the next bubble build a new Toast. The re-show
     * Timer is stopped too.
     */
    public static void cancelToast(Context context) {
        if (toast != null) {
            toast.cancel();
            toast = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Shows message in a bubble near (x, y) and re-shows it on a repeating Timer; each call stops
     * the previous call's Timer before starting its own.
     */
    public static void showBubbleToast(final Context context, String message, int x, int y) {
        if (context == null) {
            return;
        }
        try {
            if (toast == null) {
                toast = Toast.makeText(context, "toast", Toast.LENGTH_LONG);
            }
            View view = LayoutInflater.from(context).inflate(R.layout.player_bubble_layout, null);
            TextView view2 = view.findViewById(R.id.toast_text);
            final ImageView close = view.findViewById(R.id.bubble_close);
            view2.setText(message);
            // Measuring with unspecified specs gives the bubble's natural size, used below for the
            // offset.
            view.measure(0, 0);
            int width = view.getMeasuredWidth();
            int height = view.getMeasuredHeight();
            Log.w("ToastUtils", "width is " + width + ", height is " + height);
            {
                Point pt = new Point();
                ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(pt);
                // place the bubble above the anchor point, depending on which half of the screen it is in
                if (x < pt.x / 2) {
                    // For example, with y 900 and height 120 the bubble's top sits at 780, so its
                    // bottom meets y.
                    toast.setGravity(Gravity.TOP | Gravity.LEFT, 0, y - height);
                } else if (x == pt.x / 2) {
                    toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, y - height);
                } else {
                    // Anchors in the right half ignore x and y and sit 100 px above the
                    // bottom-right corner.
                    toast.setGravity(Gravity.BOTTOM | Gravity.RIGHT, 0, 100);
                }
            }
            toast.setView(view);
            // adjust the toast's hidden window parameters through reflection
            Object mTN;
            // A missing hidden field throws, and the catch below shows a plain toast instead.
            mTN = getPrivateField(toast, "mTN");
            if (mTN != null) {
                Object mParams = getPrivateField(mTN, "mParams");
                if (mParams != null && mParams instanceof WindowManager.LayoutParams) {
                    WindowManager.LayoutParams params = (WindowManager.LayoutParams) mParams;
                    params.flags = 8 + 128;
                    params.width = WindowManager.LayoutParams.WRAP_CONTENT;
                    params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                }
            }

            // re-show the toast every 3 seconds to keep it visible
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // Runs on the Timer thread until cancelToast stops the Timer. The field is read
                    // once, as cancelToast may clear it meanwhile on the main thread.
                    Toast currentToast = toast;
                    if (currentToast != null) {
                        currentToast.show();
                    }
                }
            }, 0, 3000);


            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the tapped close icon and dismisses the bubble.
                    v.setVisibility(View.GONE);
                    cancelToast(context);
                }
            });
        } catch (Exception e) {
            // A plain toast instead, posted to the main thread, which has a Looper for it.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
        }
    }

}

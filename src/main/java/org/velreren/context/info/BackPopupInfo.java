package org.velreren.context.info;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.velreren.base.utils.ui.ScreenUtils;
import com.velreren.base.utils.ui.UIUtils;
import com.velreren.core.util.StringUtils;

import org.velreren.context.AppContextUtils;

import java.net.URISyntaxException;

/**
 * Data class for Popup info of going background
 */
public class BackPopupInfo implements Parcelable {

    /**
     * Sentinel meaning the height has not been computed yet; getHeight() replaces it lazily, and
     * setHeight(-9999) makes the next read recompute it.
     */
    private static final int INVISIABLE_HEIGHT = -9999;

    public static final Creator<BackPopupInfo> CREATOR = new Creator<BackPopupInfo>() {
        @Override
        public BackPopupInfo createFromParcel(Parcel in) {
            return new BackPopupInfo(in);
        }

        @Override
        public BackPopupInfo[] newArray(int size) {
            return new BackPopupInfo[size];
        }
    };

    public String title = "";
    public String desc = "";
    public int style;
    public boolean shouldShow = false;
    public String content = "";
    public String action = "";
    public String packageName = "";
    public Drawable icon = null;
    public Drawable bgImage = null;
    public boolean showClose = true;
    public boolean showIcon = true;
    public boolean cancelable = false;
    private int height = INVISIABLE_HEIGHT;
    public String tag = "";

    public BackPopupInfo() {

    }

    /**
     * Reads fields in exactly the order writeToParcel() writes them. style, shouldShow, icon,
     * bgImage and height are not parceled, so an unparceled copy has shouldShow false and
     * shouldDisplay() stays false until setContent() is called again.
     */
    BackPopupInfo(Parcel in) {
        title = in.readString();
        desc = in.readString();
        packageName = in.readString();
        action = in.readString();
        content = in.readString();
        tag = in.readString();
        showClose = in.readByte() > 0;
        showIcon = in.readByte() > 0;
        cancelable = in.readByte() > 0;
    }

    /**
     * Getter for popup view height
     *
     * @return popup height
     */
    public int getHeight() {
        if(height == INVISIABLE_HEIGHT) {
            // 73dp plus the status bar height. For example, at density 3.0 this is 219px plus the
            // status bar height. The result is cached in the field after the first call.
            height = UIUtils.dip2px(73.0F) + ScreenUtils.getStatusBarHeight(AppContextUtils.appContext);
        }
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    /**
     * Setter for Background Image {@link #bgImage}
     *
     * @param background
     */
    public void setBgImage(Drawable background) {
        this.bgImage = background;
    }

    /**
     * Setter for content {@link #content}. And if content is not empty, then set {@link #shouldShow}
     * to true
     *
     * @param content
     */
    public void setContent(String content) {
        // Empty content is ignored and the previous content is kept. shouldShow is turned on only
        // here and turned off only by reset().
        if (!StringUtils.isEmpty(content)) {
            this.content = content;
            shouldShow = true;
        }
    }

    /**
     * Start the activity described by {@link #action}
     *
     * @param context context
     * @return true if an activity was started
     */
    public boolean startAction(Context context) {
        boolean result = false;
        if (!StringUtils.isEmpty(action)) {
            Intent intent;
            try {
                // On API 22 and above, android-app: URIs are accepted as well as intent: URIs.
                int uriFlags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1
                        ? Intent.URI_INTENT_SCHEME | Intent.URI_ANDROID_APP_SCHEME //android-app scheme needs API22
                        : Intent.URI_INTENT_SCHEME;
                intent = Intent.parseUri(action, uriFlags);
            } catch (URISyntaxException ignored) {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(action));
            }

            // An empty packageName leaves the intent unrestricted, so any matching app may handle
            // it.
            if (!TextUtils.isEmpty(packageName)) {
                intent.setPackage(packageName);
            }

            // setFlags replaces any flags parsed from the URI. NEW_TASK is needed because the
            // context may not be an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The activity is started only if one resolves. Otherwise the method returns false.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
                result = true;
            }
        }

        return result;
    }

    /**
     * Setter for Icon {@link #icon}
     *
     * @param d
     */
    public void setIcon(Drawable d) {
        icon = d;
    }

    /**
     * Setter for action {@link #action}
     *
     * @param action
     */
    public void setAction(String action) {
        // Empty input is ignored, so the previous action is kept.
        if (!StringUtils.isEmpty(action)) {
            this.action = action;
        }
    }

    /**
     * Determine current {@link BackPopupInfo} should display
     *
     * @return true when {@link #shouldShow} is true and {@link #content} is not empty
     */
    public boolean shouldDisplay() {
        return shouldShow && !StringUtils.isEmpty(content);
    }

    /**
     * Setter for Title {@link #title}
     *
     * @param title
     */
    public void setTitle(String title) {
        if (!TextUtils.isEmpty(title)) {
            this.title = title;
        }
    }

    /**
     * Determine whether {@link #title} or {@link #packageName} is set and {@link #action} is not
     * empty
     *
     * @return true will be considered usable
     */
    public boolean isActionValid() {
        // True needs a non-empty action and at least one of title or packageName.
        return (!StringUtils.isEmpty(title) || !StringUtils.isEmpty(packageName)) && !StringUtils.isEmpty(action);
    }

    /**
     * Clear all data from {@link BackPopupInfo}
     */
    public void reset() {
        // title, desc, tag, style, height and the show/cancel flags are kept.
        shouldShow = false;
        packageName = "";
        action = "";
        content = "";
        icon = null;
        bgImage = null;
    }

    /**
     * Setter for {@link #packageName}
     *
     * @param packageName
     */
    public void setPackageName(String packageName) {
        // Empty input is ignored. When no title is set yet, the package name becomes the title.
        if (!TextUtils.isEmpty(packageName)) {
            this.packageName = packageName;
            if (TextUtils.isEmpty(title)) {
                title = packageName;
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        return "BackPopupInfo = mShouldShow:" + shouldShow + "; mAction:" + action +
                "; mContent:" + content + "; mPackageName: " + packageName + "; mShowClose: " +
                showClose;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor; reordering either side corrupts the read.
        dest.writeString(title);
        dest.writeString(desc);
        dest.writeString(packageName);
        dest.writeString(action);
        dest.writeString(content);
        dest.writeString(tag);
        dest.writeByte((byte) (showClose ? 1 : 0));
        dest.writeByte((byte) (showIcon ? 1 : 0));
        dest.writeByte((byte) (cancelable ? 1 : 0));
    }
}

/*
 * Describes one plugin APK and a tree of child plugins. It records the package, name, APK path,
 * native library folder and aliases, and can be passed through a Parcel or Java serialization.
 */
package com.iqiyi.dynamic.component.loader;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PluginInfo implements Parcelable, Serializable {

    public static final Creator<PluginInfo> CREATOR = new Creator<PluginInfo>() {
        @Override
        public PluginInfo createFromParcel(Parcel in) {
            return new PluginInfo(in);
        }

        @Override
        public PluginInfo[] newArray(int size) {
            return new PluginInfo[size];
        }
    };

    public String packageName;
    public String name;
    public String apkPath;
    public String nativeLibDir;
    public List<String> aliases = new ArrayList<String>();

    /**
     * Child plugins whose classes and assets PluginLoader adds recursively to this plugin's own.
     */
    private List<PluginInfo> children = new ArrayList<PluginInfo>();

    public PluginInfo() {
    }

    /**
     * Reads the fields in the same order writeToParcel writes them. Only packageName, name and
     * apkPath are carried, so an unparcelled copy has a null nativeLibDir and empty aliases and
     * children.
     */
    PluginInfo(Parcel in) {
        packageName = in.readString();
        name = in.readString();
        apkPath = in.readString();
    }

    public List<PluginInfo> getChildren() {
        return children;
    }

    public void addChild(PluginInfo pluginInfo) {
        children.add(pluginInfo);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeString(name);
        dest.writeString(apkPath);
    }

}

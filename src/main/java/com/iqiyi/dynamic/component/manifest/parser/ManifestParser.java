/*
 * Opens a plugin APK's compiled manifest through a fresh AssetManager and walks it once as an XML
 * pull stream. Each activity, receiver, service and provider goes into its list with a fully
 * qualified class name and the intent filters declared inside it. All work happens in the
 * constructor, so the four lists are complete when it returns, and any failure surfaces there as a
 * RuntimeException.
 */
package com.iqiyi.dynamic.component.manifest.parser;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;

import com.iqiyi.dynamic.component.loader2.AssetPathLoader;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the components of a plugin APK's binary AndroidManifest.xml with their intent filters,
 * which the package manager's archive info leaves out.
 */
public class ManifestParser {

    private static final String ANDROID = "http://schemas.android.com/apk/res/android";

    /**
     * Entries keep manifest order; the lists are public and mutable.
     */
    public final List<ComponentEntry> activities = new ArrayList<ComponentEntry>();
    public final List<ComponentEntry> receivers = new ArrayList<ComponentEntry>();
    public final List<ComponentEntry> services = new ArrayList<ComponentEntry>();
    public final List<ComponentEntry> providers = new ArrayList<ComponentEntry>();

    public ManifestParser(Context context, String apkPath) {
        try {
            // The AssetManager constructor is hidden, so the instance is created reflectively; it
            // is given only this APK.
            final AssetManager am = AssetManager.class.newInstance();
            // The returned cookie selects this APK when the manifest is opened below.
            final int cookie = AssetPathLoader.addAssetPath(am, apkPath);
            final XmlResourceParser parser = am.openXmlResourceParser(cookie, "AndroidManifest.xml");
            try {
                parse(parser);
            } finally {
                parser.close();
                am.close();
            }
        } catch (Exception e) {
            // Any failure, whether reflective, I/O, XML or a malformed data mime type, is rethrown
            // unchecked together with the APK path.
            throw new RuntimeException("parse manifest failed for file: " + apkPath, e);
        }
    }

    /**
     * Depth gives the level: manifest is 1, its children 2, children of application 3,
     * intent-filter 4, and action, category and data 5. End tags are ignored, so entry and filter
     * are only reset when a new tag at depth 3 or less starts.
     */
    private void parse(XmlResourceParser parser) throws Exception {
        String pkg = null;
        ComponentEntry entry = null;
        IntentFilter filter = null;
        boolean inApplication = false;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            final String tag = parser.getName();
            final String name = parser.getAttributeValue(ANDROID, "name");
            if ("manifest".equals(tag)) {
                // The package attribute has no namespace, unlike android:name.
                pkg = parser.getAttributeValue(null, "package");
            } else if (inApplication && ("activity".equals(tag) || "receiver".equals(tag)
                    || "service".equals(tag) || "provider".equals(tag))) {
                // Names resolve against the package: with package com.a, ".Main" and "Main" both
                // give com.a.Main, while x.Main stays as written.
                entry = new ComponentEntry(name.startsWith(".") ? pkg + name
                        : name.contains(".") ? name : pkg + "." + name);
                listOf(tag).add(entry);
                // A new component starts with no open filter, so later actions cannot go into the
                // previous component's filter.
                filter = null;
            } else if (parser.getDepth() <= 3) {
                // another child of <application> (an activity-alias, meta-data...): no component
                if (parser.getDepth() == 2) {
                    // inApplication turns true at application and false at any other top-level
                    // child such as uses-permission, so component tags elsewhere are not
                    // collected.
                    inApplication = "application".equals(tag);
                }
                // A non-component child of application ends the current component, so an
                // intent-filter under an activity-alias is not credited to the activity before it.
                entry = null;
                filter = null;
            } else if ("intent-filter".equals(tag) && entry != null) {
                // A filter is attached to the open component at once and is filled by the tags
                // that follow.
                filter = new IntentFilter();
                entry.intentFilters.add(filter);
            } else if (filter != null && "action".equals(tag)) {
                filter.addAction(name);
            } else if (filter != null && "category".equals(tag)) {
                filter.addCategory(name);
            } else if (filter != null && "data".equals(tag)) {
                // Only scheme, host, port and mimeType are read; path attributes are ignored.
                final String scheme = parser.getAttributeValue(ANDROID, "scheme");
                final String host = parser.getAttributeValue(ANDROID, "host");
                final String mimeType = parser.getAttributeValue(ANDROID, "mimeType");
                if (scheme != null) {
                    filter.addDataScheme(scheme);
                }
                if (host != null) {
                    // A null port adds the host with any port.
                    filter.addDataAuthority(host, parser.getAttributeValue(ANDROID, "port"));
                }
                if (mimeType != null) {
                    // A bad type throws MalformedMimeTypeException, which aborts the whole parse
                    // through the constructor's catch.
                    filter.addDataType(mimeType);
                }
            }
        }
    }

    /**
     * Called only for the four component tags, so the default branch stands for provider.
     */
    private List<ComponentEntry> listOf(String tag) {
        switch (tag) {
            case "activity":
                return activities;
            case "receiver":
                return receivers;
            case "service":
                return services;
            default:
                return providers;
        }
    }
}

/*
 * An app start or exit record, with setters for "t", "tm", "re" and "os".
 */
package org.velreren.android.pingback.contract;

/** An app start or exit record. */
public class StartExitPingbackModel extends PingbackModel {

    /**
     * Returns a new instance each time; the returned model starts with no fields.
     */
    public static StartExitPingbackModel obtain() {
        return new StartExitPingbackModel();
    }

    public StartExitPingbackModel t(String t) {
        put("t", t);
        return this;
    }

    public StartExitPingbackModel tm(String tm) {
        put("tm", tm);
        return this;
    }

    /** Screen resolution. */
    public StartExitPingbackModel re(String re) {
        put("re", re);
        return this;
    }

    public StartExitPingbackModel os(String os) {
        put("os", os);
        return this;
    }
}

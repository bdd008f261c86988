/*
 * Holds the eight statistics values of one report as an ordered name-to-value map, which
 * ReportUtils appends as query parameters.
 */
package com.qualafen.crashreporter.bean;

import java.util.LinkedHashMap;
import java.util.Map;

/** The statistics fields of a crash report's URL, in the order CrashHandler passes them. */
public class NativeCrashStatistics {
    /**
     * Insertion order is kept, so the parameters come out as t, crst, crpo, crtp, crplg, crplgn,
     * crplgv, pchv. The map is handed out as is, so a caller that changes it changes this object.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    /**
     * t: record type; crst: 0 reported at crash time, 2 a stored log sent later; crpo; crtp: 0
     * Java, 1 native; crplg: plugin; crplgn: plugin name; crplgv: plugin version; pchv: patch
     * version.
     */
    public NativeCrashStatistics(String t, String crst, String crpo, String crtp, String crplg, String crplgn, String crplgv, String pchv) {
        params.put("t", t);
        params.put("crst", crst);
        params.put("crpo", crpo);
        params.put("crtp", crtp);
        params.put("crplg", crplg);
        params.put("crplgn", crplgn);
        params.put("crplgv", crplgv);
        params.put("pchv", pchv);
    }

    public Map<String, String> getParams() {
        return params;
    }
}

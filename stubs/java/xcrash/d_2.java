/*
 * Stand-in for xCrash (the app maker's crash-capture library, not fetched): its log parser under
 * the shrunk name the code uses (xcrash.d). A log is a run of sections "name:\ncontent" separated
 * by blank lines (the form f writes and CrashHandler appends); the result maps each name to its
 * content. A later section of the same name replaces an earlier one.
 */
package xcrash;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public final class d_2 {
    private d_2() {
    }

    /** Parses emergency when given, else the log at logPath. */
    public static Map<String, String> a(String logPath, String emergency) {
        if (emergency != null) {
            return parse(emergency);
        }
        return logPath == null ? new LinkedHashMap<String, String>() : a(new File(logPath));
    }

    public static Map<String, String> a(File log) {
        try {
            return parse(new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8));
        } catch (Exception e) {
            return new LinkedHashMap<>();
        }
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String block : text.split("\n\\s*\n")) {
            block = block.trim();
            int nl = block.indexOf('\n');
            String head = nl < 0 ? block : block.substring(0, nl);
            if (head.endsWith(":")) {
                map.put(head.substring(0, head.length() - 1), nl < 0 ? "" : block.substring(nl + 1));
            }
        }
        return map;
    }
}

/*
 * Routes each request by URI to one of two in-memory maps and streams the matched file through
 * serveRange. serveRange turns a single-range Range header into start and end offsets. Shared
 * files are registered by addContent under a generated id and dropped by removeContent; page files
 * are registered by addFile under their name. Both maps are concurrent, so registration can run
 * while requests are being served. Anything not registered, or no longer a regular file on disk,
 * gets 404.
 */
package com.iqiyi.amoeba.sdk.bluetooth;

import com.iqiyi.amoeba.util.HotspotNames;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import fi.iki.elonen.SimpleWebServer;

/**
 * The HTTP server peers download from. It serves only what was registered: files on offer at
 * /amoeba_share/&lt;id&gt; (addContent), and the invite page's files at / and /&lt;name&gt;
 * (addFile). Responses carry Content-Length; a Range request gets 206 with Content-Range.
 */
public class WebServer extends SimpleWebServer {
    private static final String SHARE_PREFIX = "/amoeba_share/";

    /**
     * Generated id to shared file, filled by addContent and emptied by removeContent.
     */
    private final Map<String, File> contents = new ConcurrentHashMap<>();
    /**
     * Page name to file; its keys are also the links on the root page.
     */
    private final Map<String, File> files = new ConcurrentHashMap<>();

    public WebServer(String host, int port, File wwwroot, boolean quiet) {
        super(host, port, wwwroot, quiet);
    }

    /**
     * Offers the file at path (shown under name) and returns the id of its URL.
     */
    public String addContent(String path, String name) {
        // The returned id is the last path segment of the file's URL, /amoeba_share/ followed by
        // the id.
        String id = HotspotNames.generateId();
        contents.put(id, new File(path));
        return id;
    }

    public void removeContent(String id) {
        contents.remove(id);
    }

    public void addFile(String name, String path) {
        // Adding the same name again replaces the earlier path.
        files.put(name, new File(path));
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        File file = null;
        if (uri.startsWith(SHARE_PREFIX)) {
            // Example: "/amoeba_share/abc" looks up id "abc"; the share prefix is checked before
            // any page name.
            file = contents.get(uri.substring(SHARE_PREFIX.length()));
        } else if (uri.equals("/")) {
            // The root page is built on each request and lists every registered page name as a
            // link, in the map's iteration order.
            StringBuilder page = new StringBuilder("<html><body>");
            for (String name : files.keySet()) {
                page.append("<p><a href=\"/").append(name).append("\">").append(name).append("</a></p>");
            }
            return newFixedLengthResponse(Response.Status.OK, MIME_HTML, page.append("</body></html>").toString());
        } else if (uri.length() > 1) {
            // Example: "/cover.png" looks up the name "cover.png".
            file = files.get(uri.substring(1));
        }
        // Covers unknown ids and names as well as registered files that were deleted or are
        // directories.
        if (file == null || !file.isFile()) {
            return getNotFoundResponse();
        }
        try {
            // NanoHTTPD stores header names in lower case, so "range" matches a "Range" header.
            return serveRange(session.getHeaders().get("range"), file);
        } catch (IOException e) {
            return getInternalErrorResponse(e.getMessage());
        }
    }

    private Response serveRange(String range, File file) throws IOException {
        long length = file.length();
        String mime = URLConnection.guessContentTypeFromName(file.getName());
        if (mime == null) {
            mime = "application/octet-stream";
        }
        InputStream in = new FileInputStream(file);
        long start = 0;
        // Without a usable Range header the whole file is sent with 200.
        long end = length - 1;
        boolean partial = false;
        if (range != null && range.startsWith("bytes=")) {
            // A limit of 2 keeps everything after the first dash in the second part, so
            // "bytes=0-1,5-9" gives "0" and "1,5-9".
            String[] bounds = range.substring(6).split("-", 2);
            try {
                if (bounds[0].length() > 0) {
                    start = Long.parseLong(bounds[0].trim());
                    if (bounds.length > 1 && bounds[1].trim().length() > 0) {
                        // Example: for a 1000-byte file, "bytes=900-1999" gives start 900 and end
                        // min(1999, 999) = 999.
                        end = Math.min(Long.parseLong(bounds[1].trim()), length - 1);
                    }
                } else if (bounds.length > 1) {
                    // Suffix form: "bytes=-200" on 1000 bytes gives start 800 and end 999; a
                    // suffix longer than the file starts at 0.
                    start = Math.max(length - Long.parseLong(bounds[1].trim()), 0);
                }
                partial = true;
            } catch (NumberFormatException ignored) {
                start = 0;
                end = length - 1;
            }
        }
        if (partial && start > end) {
            in.close();
            Response response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
            response.addHeader("Content-Range", "bytes */" + length);
            return response;
        }
        long skipped = 0;
        while (skipped < start) {
            // InputStream.skip may skip fewer bytes than asked, so the loop repeats until start is
            // reached.
            skipped += in.skip(start - skipped);
        }
        Response response = newFixedLengthResponse(partial ? Response.Status.PARTIAL_CONTENT : Response.Status.OK,
                mime, in, end - start + 1);
        response.addHeader("Accept-Ranges", "bytes");
        if (partial) {
            response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
        }
        return response;
    }
}

/*
 * An immutable pairing of a body kind with untyped content; the constructor does not check that
 * the content matches the kind.
 */
package com.velreren.net.api;

/**
 * The body of an api request: its kind and content (String for STRING_BODY and JSON_BODY, a
 * Map for FORM_BODY, byte[] for BYTE_ARRAY_BODY, a PostFileRequest for POST_FILE_BODY), and an
 * optional mime type and charset that replace the kind's default content type.
 */
public class RequestBody {
    public enum BodyType {
        STRING_BODY,
        JSON_BODY,
        FORM_BODY,
        BYTE_ARRAY_BODY,
        POST_FILE_BODY
    }

    private final BodyType type;
    private final Object content;
    private final String mimeType;
    private final String charset;

    public RequestBody(BodyType type, Object content) {
        // No mime type and UTF-8, so getContentType returns null and the kind's default content
        // type applies.
        this(type, content, null, "UTF-8");
    }

    public RequestBody(BodyType type, Object content, String mimeType, String charset) {
        this.type = type;
        this.content = content;
        this.mimeType = mimeType;
        this.charset = charset;
    }

    public BodyType getType() {
        return type;
    }

    public Object getContent() {
        return content;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getCharset() {
        return charset;
    }

    /**
     * Null when no mime type was given.
     */
    public String getContentType() {
        // For example, "application/json" with the default charset gives "application/json;
        // charset=UTF-8".
        return mimeType == null ? null : mimeType + "; charset=" + charset;
    }
}

/*
 * Builds an application/x-www-form-urlencoded text body from a map of fields and hands the encoded
 * string to StringBody.
 */
package org.velreren.net2.body;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Url-encoded form fields, in the map's iteration order.
 */
public class FormBody extends StringBody {

    public FormBody(Map<String, String> fields) {
        super(encode(fields), "application/x-www-form-urlencoded");
    }

    private static String encode(Map<String, String> fields) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> entry : fields.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Keys and values are encoded as UTF-8, so {"a b": "x&y"} becomes a+b=x%26y. An
                // empty map gives an empty body, and a null key or value makes URLEncoder throw.
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(entry.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
        return sb.toString();
    }
}

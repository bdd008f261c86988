/*
 * Sends a JSON string as an application/json body, using StringBody's charset handling.
 */
package org.velreren.net2.body;

/**
 * A JSON text body.
 */
public class JsonBody extends StringBody {

    public JsonBody(String json) {
        super(json, "application/json");
    }
}

/*
 * JSON-typed control message whose toJson adds a raw "json" member, written as null while the
 * payload is empty.
 */
package com.iqiyi.amoeba.sdk.message;

public class JsonMessage extends ControlMessage {
    private String json = "";

    public JsonMessage() {
        msgType = MsgType.CTRL_MSG_JSON;
    }

    @Override
    public String toJson() {
        return "{" + toJsonFields() + "," + "\"json\":" + (json.isEmpty() ? "null" : json) + "}";
    }

    public String getJson() {
        return json;
    }
}

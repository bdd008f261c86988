/*
 * Describes a control message by id, type and from/to strings and renders it as a flat JSON
 * object; run() passes the message to the shared AppController, so it can be handed to any
 * Runnable executor.
 */
package com.iqiyi.amoeba.sdk.message;

import com.iqiyi.amoeba.sdk.app.AppController;

public class ControlMessage implements Runnable {
    public static final int VERSION = 9;

    private String from = "";
    private String to = "";
    private String msgId;

    public enum MsgType {
        CTRL_MSG_UNSPECIFIED,
        CTRL_MSG_JSON,
    }

    protected MsgType msgType = MsgType.CTRL_MSG_UNSPECIFIED;

    /**
     * Returns the pairs without braces so subclasses such as JsonMessage can append further
     * members before closing the object.
     */
    protected String toJsonFields() {
        return "\"msgId\":" + "\"" + msgId + "\"" + "," +
                "\"msgType\":" + "\"" + msgType.toString() +  "\"" + "," +
                "\"from\":" + "\"" + from + "\"" + "," +
                "\"to\":" + "\"" + to + "\"";
    }

    public String toJson() {
        return "{" + toJsonFields() + "}";
    }

    public MsgType getMsgType() {
        return msgType;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    @Override
    public void run() {
        AppController.getInstance().handleControlMessage(this);
    }
}

/*
 * A builder for action records: each setter stores its value under the key of the same name and
 * returns this model, so calls chain.
 */
package org.velreren.android.pingback.contract;

/** A user-action record: page shows, block and seat clicks, page durations. */
public class ActPingbackModel extends PingbackModel {

    /**
     * Creates a new, empty model on every call; nothing is pooled or reused.
     */
    public static ActPingbackModel obtain() {
        return new ActPingbackModel();
    }

    /**
     * Like every setter here, a second call overwrites the key and a null value is kept as null.
     * Chaining stays typed as ActPingbackModel until extraParam, which returns the base type.
     */
    public ActPingbackModel t(String t) {
        put("t", t);
        return this;
    }

    public ActPingbackModel ce(String ce) {
        put("ce", ce);
        return this;
    }

    public ActPingbackModel s2(String s2) {
        put("s2", s2);
        return this;
    }

    public ActPingbackModel s3(String s3) {
        put("s3", s3);
        return this;
    }

    public ActPingbackModel s4(String s4) {
        put("s4", s4);
        return this;
    }

    public ActPingbackModel rpage(String rpage) {
        put("rpage", rpage);
        return this;
    }

    public ActPingbackModel block(String block) {
        put("block", block);
        return this;
    }

    public ActPingbackModel rseat(String rseat) {
        put("rseat", rseat);
        return this;
    }

    public ActPingbackModel r(String r) {
        put("r", r);
        return this;
    }

    public ActPingbackModel position(String position) {
        put("position", position);
        return this;
    }

    public ActPingbackModel itemlist(String itemlist) {
        put("itemlist", itemlist);
        return this;
    }

    public ActPingbackModel tm(String tm) {
        put("tm", tm);
        return this;
    }
}

/*
 * Holds one process-wide record of the transfer role (idle, sending or receiving), the connection
 * result and two one-shot cancel flags. Callers share it through getInstance. setCancelFlags
 * writes both flags together, and each consume method reads and clears one of them.
 */
package com.iqiyi.amoeba;

import android.util.Log;

public class AppTransState {
    public enum Result {
        INIT,
        SUCCESS,
        FAIL}
    public enum State {
        IDLE,
        SENDING,
        RECEIVING}
    private static AppTransState instance;
    private Result result;
    private State state;

    private boolean selfCancelled = false;
    private boolean cancelledBeforeSending = false;

    public AppTransState() {
        state = State.IDLE;
        result = Result.INIT;
    }

    /**
     * Creates the shared instance on the first call; later calls return that same object.
     */
    public static AppTransState getInstance() {
        if (instance == null) {
            instance = new AppTransState();
        }
        return instance;
    }

    public void setState(State state) {
        Log.d("AmoebaAppTransState", "current state: " + state);
        this.state = state;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public void setCancelFlags(boolean selfCancelled, boolean cancelledBeforeSending) {
        this.selfCancelled = selfCancelled;
        this.cancelledBeforeSending = cancelledBeforeSending;
        Log.d("AmoebaAppTransState", "selfCancelled: " + selfCancelled + ", cancelledBeforeSending: " + cancelledBeforeSending);
    }

    /**
     * Returns the flag and resets it to false, so a second call without another setCancelFlags
     * returns false.
     */
    public boolean consumeSelfCancelled() {
        boolean flag = selfCancelled;
        selfCancelled = false;
        Log.d("AmoebaAppTransState", "selfCancelled: " + flag);
        return flag;
    }
    public boolean consumeCancelledBeforeSending() {
        boolean flag = cancelledBeforeSending;
        cancelledBeforeSending = false;
        Log.d("AmoebaAppTransState", "cancelledBeforeSending: " + flag);
        return flag;
    }

    public State getState() {
        return state;
    }

    public Result getResult() {
        return result;
    }
}

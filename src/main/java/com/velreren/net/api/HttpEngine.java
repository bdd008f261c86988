package com.velreren.net.api;

/**
 * Runs api requests; HttpManager hands them to the installed engine.
 */
public interface HttpEngine {
    <T> Response<T> perform(Request<T> request);

    <T> void performAsync(Request<T> request);
}

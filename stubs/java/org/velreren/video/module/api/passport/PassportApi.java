/*
 * Stand-in for the passport (sign-in) module's API, a service of the app's maker that cannot be
 * had. Nobody is signed in.
 */
package org.velreren.video.module.api.passport;

public interface PassportApi {
    String getUserId();

    String getUserCookie();
}

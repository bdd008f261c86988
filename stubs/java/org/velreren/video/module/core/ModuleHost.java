/*
 * Stand-in for the module host that hands out the maker's service modules (here only the
 * passport, "passport"). The stand-in passport has no user: user id and cookie are "".
 */
package org.velreren.video.module.core;

import org.velreren.video.module.api.passport.PassportApi;

public final class ModuleHost {
    private static final PassportApi NO_USER = new PassportApi() {
        @Override
        public String getUserId() {
            return "";
        }

        @Override
        public String getUserCookie() {
            return "";
        }
    };

    private ModuleHost() {
    }

    public static <T> T getModule(String name, Class<T> type) {
        if ("passport".equals(name) && type == PassportApi.class) {
            return type.cast(NO_USER);
        }
        throw new IllegalArgumentException("No module " + name);
    }
}

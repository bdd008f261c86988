/*
 * Creates an HttpStack from a Context and the NetworkConfig builder.
 */
package org.velreren.net2.stack;

import android.content.Context;

import org.velreren.net2.NetworkConfig;

public interface HttpStackFactory {
    HttpStack createHttpStack(Context context, NetworkConfig.Builder config);
}

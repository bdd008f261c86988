/*
 * Creates a new OkHttpStack for the given context and configuration on each request.
 */
package org.velreren.c.h.client;

import android.content.Context;

import org.velreren.net2.NetworkConfig;
import org.velreren.net2.stack.HttpStack;
import org.velreren.net2.stack.HttpStackFactory;

public class OkHttpStackFactory implements HttpStackFactory {
  @Override
  public HttpStack createHttpStack(Context context, NetworkConfig.Builder config) {
    return new OkHttpStack(context, config);
  }
}

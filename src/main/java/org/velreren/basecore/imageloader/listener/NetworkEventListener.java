/*
 * An OkHttp event listener that only overrides callFailed; all other call events keep
 * EventListener's no-op defaults.
 */
package org.velreren.basecore.imageloader.listener;

import okhttp3.Call;
import okhttp3.EventListener;

import java.io.IOException;

import org.velreren.basecore.imageloader.ImageLoaderLog;

/** The image loader's own listener on each OkHttp call: logs failed calls. */
public class NetworkEventListener extends EventListener {
    @Override
    public void callFailed(Call call, IOException ioe) {
        // The exception is passed as a separate part after the url.
        ImageLoaderLog.warn("NetworkEventListener", "call failed, url=", call.request().url(), ", ", ioe);
    }
}

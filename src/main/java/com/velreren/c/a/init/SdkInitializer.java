/*
 * Process-wide entry point that records the application context and installs a config's pieces
 * into the storage, logging, hook and passport facades.
 */
package com.velreren.c.a.init;

import android.content.Context;

import com.velreren.c.a.init.hook.HookRegistry;
import com.velreren.c.a.init.log.Logger;
import com.velreren.c.a.init.passport.PassportFacade;
import com.velreren.c.a.init.storage.StorageFacade;

import org.velreren.context.AppContextUtils;

public class SdkInitializer {

    private static final SdkInitializer instance = new SdkInitializer();

    private SdkInitializer() {

    }

    public static SdkInitializer getInstance() {
        return instance;
    }

    /**
     * The application context is kept rather than the given one, so the static field never holds
     * an Activity. With a null config only the context is set and every facade keeps its default.
     */
    public void init(Context context, SdkConfig config) {
        AppContextUtils.appContext = context.getApplicationContext();
        if (config != null) {
            StorageFacade.setStorage(config.getStorage());
            Logger.setDelegate(config.getLogger());
            HookRegistry.setHook(config.getHook());
            PassportFacade.setProvider(config.getPassport());
        }
    }
}

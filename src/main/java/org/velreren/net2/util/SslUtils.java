/*
 * Builds a TLS client socket factory from a key store stream, so that connections can present the
 * client certificate held in it.
 */
package org.velreren.net2.util;

import java.io.InputStream;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

public class SslUtils {

    /**
     * A socket factory that presents the client certificate of the given key store; null when
     * the key store cannot be read.
     */
    public static SSLSocketFactory createSocketFactory(InputStream certificate, String password, String keyStoreType) {
        try {
            KeyStore keyStore = KeyStore.getInstance(keyStoreType);
            // One char array unlocks both the store and its keys. A null password loads the store
            // without checking its integrity.
            char[] pass = password != null ? password.toCharArray() : null;
            keyStore.load(certificate, pass);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, pass);
            SSLContext context = SSLContext.getInstance("TLS");
            // Null trust managers and a null random source make SSLContext use the installed
            // defaults. Only the key managers come from the given store.
            context.init(kmf.getKeyManagers(), null, null);
            return context.getSocketFactory();
        } catch (Exception e) {
            return null;
        }
    }
}

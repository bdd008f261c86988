/*
 * Holds a switch and a name set. The flag is volatile and the set synchronized, so either can be
 * changed from one thread while another checks it.
 */
package org.velreren.android.pingback;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Cloud-controlled black list: when cloud control is on, a pingback whose name or signature is
 * listed is dropped.
 */
final class CloudControlManager {
    static volatile boolean sEnabled = false;
    static final Set<String> sBlackList = Collections.synchronizedSet(new HashSet<String>());

    private CloudControlManager() {
    }

    static boolean isBlackList(String name, String signature) {
        if (!sEnabled) {
            return false;
        }
        // A match on either the name or the signature is enough; null values never match.
        return (name != null && sBlackList.contains(name)) || (signature != null && sBlackList.contains(signature));
    }
}

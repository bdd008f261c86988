/*
 * Holds only an unmodifiable list of placeholder MAC addresses. Both cases of the all-ones address
 * are listed, so an exact string comparison still catches either one.
 */
package com.velreren.core.util.net;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class MacAddressUtils {
    /** Addresses the system reports instead of the real one (Android 6+ gives 02:00:00:00:00:00). */
    public static final List<String> INVALID_MAC_ADDRESSES = Collections.unmodifiableList(Arrays.asList(
            "02:00:00:00:00:00", "00:00:00:00:00:00", "ff:ff:ff:ff:ff:ff", "FF:FF:FF:FF:FF:FF"));

    private MacAddressUtils() {
    }
}

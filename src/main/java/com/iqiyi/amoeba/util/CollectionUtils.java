/*
 * Treats a null collection as empty: size gives 0 for null, and isEmpty, isNotEmpty and countFiles
 * all go through size, so none of them throws on null.
 */
package com.iqiyi.amoeba.util;

import java.util.Collection;

/**
 * Null-safe collection helpers.
 */
public class CollectionUtils {
    public static int size(Collection<?> collection) {
        return collection == null ? 0 : collection.size();
    }

    public static boolean isEmpty(Collection<?> collection) {
        return size(collection) == 0;
    }

    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }

    /**
     * The number of files in a transfer list: each entry is one file.
     */
    public static int countFiles(Collection<?> files) {
        return size(files);
    }
}

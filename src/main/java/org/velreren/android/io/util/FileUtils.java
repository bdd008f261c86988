/*
 * Serializes file deletes and string writes per path with a read-write lock drawn from a shared
 * table, and adds a length lookup and a quiet close helper. deleteFile and writeStringToFile each
 * call getLock, take the write lock, do their work, then unlock and call releaseLock, in that
 * order, so the table entry can be dropped after its last user leaves. getLock and releaseLock
 * both synchronize on the locks map, which keeps it and the user counts in step. Keys are path
 * strings as passed, so two spellings of one file get separate locks.
 */
package org.velreren.android.io.util;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.velreren.basecore.utils.ExceptionUtils;

public class FileUtils {
    /**
     * Holds one lock per path only while it is in use; releaseLock removes an entry once no caller
     * between getLock and releaseLock still uses it.
     */
    private static ConcurrentMap<String, ReentrantReadWriteLock> locks = new ConcurrentHashMap();

    /**
     * Counts callers between getLock and releaseLock for each path. For example, two writers on
     * one path raise the count to 2, and the entry goes away only when the second one releases.
     */
    private static ConcurrentMap<String, Integer> lockUsers = new ConcurrentHashMap<>();

    /**
     * Returns -1 for a null or empty path, a missing file or a directory, and the size in bytes
     * otherwise.
     */
    public static long getFileLength(String str) {
        if (TextUtils.isEmpty(str)) {
            return -1;
        }
        File file = new File(str);
        if (!file.exists() || !file.isFile()) {
            return -1;
        }
        return file.length();
    }

    /**
     * Ignores null, and logs an IOException without rethrowing it; unchecked exceptions from close
     * still propagate.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                ExceptionUtils.printStackTrace(e);
            }
        }
    }

    /**
     * Returns true only if the file existed and delete succeeded; null returns false without
     * touching the lock table.
     */
    public static boolean deleteFile(File file) {
        boolean flag = false;
        if (file != null) {
            String abspath = file.getPath();
            ReentrantReadWriteLock lock = getLock(abspath);
            lock.writeLock().lock();
            try {
                if (file.exists()) {
                    flag = file.delete();
                }
            } catch (Exception e) {
                ExceptionUtils.printStackTrace(e);
            } finally {
                lock.writeLock().unlock();
                releaseLock(abspath);
            }
        }
        return flag;
    }

    /**
     * Creates missing parent directories and the file, then copies contents through a 4096-char
     * buffer, overwriting or appending per the flag. Null contents return false before any lock is
     * taken. Any exception is logged and returns false, and the finally block closes the streams
     * and releases the lock either way.
     */
    public static boolean writeStringToFile(String contents, String str, boolean append) {
        if (contents == null) {
            return false;
        }
        ReentrantReadWriteLock lock = getLock(str);
        BufferedReader reader = null;
        BufferedWriter writer = null;
        FileWriter out = null;
        try {
            lock.writeLock().lock();
            File localFile = new File(str);
            if (!localFile.getParentFile().exists()) {
                localFile.getParentFile().mkdirs();
            }
            if (!localFile.exists()) {
                localFile.createNewFile();
            }
            out = new FileWriter(localFile, append);
            reader = new BufferedReader(new StringReader(contents));
            writer = new BufferedWriter(out);
            int j = 4096;
            char[] buffer = new char[j];
            while (true) {
                int index = reader.read(buffer);
                if (index == -1) {
                    break;
                }
                writer.write(buffer, 0, index);
            }
            writer.flush();
            return true;
        } catch (Exception e) {
            ExceptionUtils.printStackTrace(e);
            return false;
        } finally {
            if (reader != null) {
                closeQuietly(reader);
            }
            if (writer != null) {
                closeQuietly(writer);
            }
            if (out != null) {
                closeQuietly(out);
            }
            lock.writeLock().unlock();
            releaseLock(str);
        }
    }

    /**
     * Both maps change under the same monitor, so a lock created here is already counted before
     * any releaseLock can see it and remove it.
     */
    private static ReentrantReadWriteLock getLock(String filePath) {
        ReentrantReadWriteLock originalLock;
        synchronized (locks) {
            if (locks.containsKey(filePath)) {
                originalLock = locks.get(filePath);
            } else {
                if (!locks.containsKey(filePath)) {
                    locks.put(filePath, new ReentrantReadWriteLock());
                }
                originalLock = locks.get(filePath);
            }
            Integer users = lockUsers.get(filePath);
            lockUsers.put(filePath, users == null ? 1 : users + 1);
        }
        return originalLock;
    }

    // Drops the per-path lock once nobody holds or waits for it.
    private static void releaseLock(String filePath) {
        synchronized (locks) {
            Integer users = lockUsers.get(filePath);
            // Other users remain, so only decrement: a count of 2 becomes 1 and the lock stays in
            // the table.
            if (users != null && users > 1) {
                lockUsers.put(filePath, users - 1);
                return;
            }
            lockUsers.remove(filePath);
            if (locks.containsKey(filePath)) {
                ReentrantReadWriteLock lock = locks.get(filePath);
                // The hold counts refer to the calling thread, which has already unlocked; a lock
                // that still has queued threads stays in the map.
                if (!lock.hasQueuedThreads() && lock.getReadHoldCount() == 0 && lock.getWriteHoldCount() == 0) {
                    locks.remove(filePath);
                }
            }
        }
    }
}

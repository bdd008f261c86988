/*
 * Stand-in for xCrash (the app maker's crash-capture library, not fetched): the crash callback,
 * under the shrunk name the code uses (xcrash.a). a(logPath, emergency): logPath is the crash log
 * written, emergency the log text when it could not be written (then logPath is null).
 */
package xcrash;

public interface a_2 {
    void a(String logPath, String emergency);
}

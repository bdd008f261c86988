/*
 * Holds per-session pingback values in SharedPreferences through one shared instance, so they
 * outlive the process. setPreferences must be called before any other method, because every getter
 * and setter dereferences preferences. Setters write with apply(), which updates the in-memory
 * values at once and persists them in the background. PingbackSender reads ce, s2 to s4 and the
 * two start times from here when it builds records.
 */
package com.iqiyi.amoeba.pingback;

import com.iqiyi.amoeba.util.AppInfoUtils;

import android.content.SharedPreferences;

public class SessionStore {

    private static SessionStore instance = null;
    private SharedPreferences preferences = null;

    public static String postValeKey = "POSTVALE";



    public static SessionStore getInstance() {
        if (instance == null)
            instance = new SessionStore();

        return instance;
    }

    public void setStartTime(long time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("start", time);
        editor.apply();
    }

    public void setPreferences(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public void setS2(String s2){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("s2", s2);
        editor.apply();
    }

    public long getStartTime() {
        return preferences.getLong("start", 0);
    }

    public void setActivityStartTime(long time) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("activityStart", time);
        editor.apply();
    }

    public void setS3(String s3){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("s3", s3);
        editor.apply();
    }

    public String getUserId() {
        return preferences.getString("u", "");
    }

    public void setS4(String s4) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("s4", s4);
        editor.apply();
    }

    public long getActivityStartTime() {
        return preferences.getLong("activityStart", 0);
    }

    public void setSubRpage(String subRpage){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("sub_rpage", subRpage);
        editor.apply();
    }

    // ce: md5 of user id, current seconds and a six-digit random number
    public void generateCe(){
        // The random part is (Math.random() * 9 + 1) * 100000 cast to int, which falls in
        // 100000..999999; 0.5 gives 550000. The stored user id (default ""), the current second
        // and that number are concatenated before hashing.
        String ce = AppInfoUtils.getMd5(getInstance().getUserId() +
                Long.toString(System.currentTimeMillis()/1000) + Long.toString((int)((Math.random() * 9 +1) * 100000)));
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ce",ce);
        editor.apply();
    }

    public String getCe(){
       // Returns "0" until generateCe has stored a value.
       return preferences.getString("ce","0");
    }

    public String getS2(){
        return preferences.getString("s2","");
    }

    public String getS3(){
        return preferences.getString("s3","");
    }

    public String getS4(){
        return preferences.getString("s4","");
    }

    public String getSubRpage(){
        return preferences.getString("sub_rpage","");
    }

    /**
     * Resets s2, s3, s4 and start. ce, activityStart, sub_rpage and u keep their values.
     */
    public void clearSession(){
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("s2", "");
        editor.putString("s3", "");
        editor.putString("s4", "");
        editor.putLong("start", 0);
        editor.apply();
    }
}

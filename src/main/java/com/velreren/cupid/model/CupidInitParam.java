/*
 * Collects the start-up settings for the ad component in one mutable holder: client codes, user
 * ids, storage path, app and OS versions, screen metrics, device identifiers, mobile key, user
 * agent, TV domain suffix and an ad caster path. Callers either pass the core values to the full
 * constructor, or build an empty instance and fill it through setters. The device identifiers
 * imei, androidId and macAddress are never constructor arguments and get values only through their
 * setters. No getter validates or supplies a default, so unset strings come back as null.
 */
package com.velreren.cupid.model;

public class CupidInitParam {
    private int client;
    private int clientType;

    private String cupidUserId;
    private String uaaUserId;

    private String dbPath;
    private String appVersion;

    private int screenWidth;
    private int screenHeight;
    private int dpi;
    private String osVersion;
    /**
     * The full constructor sets idfa and openudid to an empty string, while the no-argument
     * constructor leaves them null.
     */
    private String idfa;
    private String openudid;

    /**
     * These three stay null after either constructor until their setters run. DeviceInfo offers
     * lookups for the same identifiers, and those lookups can yield an empty string or null.
     */
    private String imei;
    private String androidId;
    private String macAddress;

    //移动端key
    private String mobileKey;
    private String userAgent;

    //Tv domain suffix
    private String tvDomainSuffix;

    private String adCasterPath;


    /**
     * Leaves every int at 0 and every String at null, so each needed value must be set before the
     * object is handed on.
     */
    public CupidInitParam(){}
    /**
     * Copies the fourteen arguments as given, with no checks. screenWidth, screenHeight and dpi
     * are adjacent ints, so their order must match the signature exactly or the values land in the
     * wrong fields silently.
     */
    public CupidInitParam(int client, int clientType, String cupidUserId, String uaaUserId, String dbPath, String appVersion, int screenWidth, int screenHeight, int dpi, String osVersion, String mobileKey, String userAgent, String tvDomainSuffix, String adCasterPath) {
        this.client = client;
        this.clientType = clientType;
        this.cupidUserId = cupidUserId;
        this.uaaUserId = uaaUserId;
        this.dbPath = dbPath;
        this.appVersion = appVersion;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.dpi = dpi;
        this.osVersion = osVersion;
        this.mobileKey = mobileKey;
        this.userAgent = userAgent;
        this.tvDomainSuffix = tvDomainSuffix;
        this.adCasterPath = adCasterPath;

        this.idfa = "";
        this.openudid = "";
    }

    public String getAdCasterPath() {
        return adCasterPath;
    }

    public String getAndroidId() {
        return androidId;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public int getClient() {
        return client;
    }

    public int getClientType() {
        return clientType;
    }

    public String getCupidUserId() {
        return cupidUserId;
    }

    public String getDbPath() {
        return dbPath;
    }

    public int getDpi() {
        return dpi;
    }

    public String getImei() {
        return imei;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getMobileKey() {
        return mobileKey;
    }

    public String getOsVersion() {
        return osVersion;
    }

    public int getScreenHeight() {
        return screenHeight;
    }

    public int getScreenWidth() {
        return screenWidth;
    }

    public String getTvDomainSuffix() {
        return tvDomainSuffix;
    }

    public String getUaaUserId() {
        return uaaUserId;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setAdCasterPath(String adCasterPath) {
        this.adCasterPath = adCasterPath;
    }

    public void setAndroidId(String androidId) {
        this.androidId = androidId;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setClient(int client) {
        this.client = client;
    }

    public void setClientType(int clientType) {
        this.clientType = clientType;
    }

    public void setCupidUserId(String cupidUserId) {
        this.cupidUserId = cupidUserId;
    }


    public void setDbPath(String dbPath) {
        this.dbPath = dbPath;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public void setMobileKey(String mobileKey) {
        this.mobileKey = mobileKey;
    }

    public void setOsVersion(String osVersion) {
        this.osVersion = osVersion;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setTvDomainSuffix(String tvDomainSuffix) {
        this.tvDomainSuffix = tvDomainSuffix;
    }

    public void setUaaUserId(String uaaUserId) {
        this.uaaUserId = uaaUserId;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }
}

/*
 * Holds one reporting request (URL, parameter map, send policy, batch mode, HTTP method, retry and
 * delay settings), configured with chained setters. The public factories route through obtain(url,
 * params, policy, true), which reuses a pooled instance via update or constructs one, and then
 * flags it as pooled so that recycle can reset it and return it. send hands the object to
 * PingbackManagerInternal unless the cloud-control black list matches its name and signature.
 * addAutoParameters adds common, network-security and stime parameters, each once, guarded by
 * flags. getHost and getQueryParams split the URL lazily and cache the result.
 */
package org.velreren.android.pingback;

import android.support.v4.util.Pools;
import android.text.TextUtils;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import org.velreren.android.pingback.exception.PingbackRuntimeException;
import org.velreren.android.pingback.internal.logger.PingbackLog;
import org.velreren.android.pingback.internal.utils.StringUtils;
import org.velreren.android.pingback.params.PingbackParameterAppender;
import org.velreren.android.pingback.utils.PingbackStringUtils;

public final class Pingback implements Serializable {
    public static final long ID_NOT_ASSIGNED = -1;
    /**
     * Holds at most 10 released instances; acquire returns null when it is empty, and obtain then
     * constructs a new object.
     */
    private static final Pools.Pool<Pingback> PINGBACK_POOL = new Pools.SynchronizedPool<>(10);
    private static final String TAG = "PingbackManager.PingbackClass";
    private static final long serialVersionUID = 20181224110000L;
    private boolean hasAddNetSecurityParams;
    private boolean hasAddedFixedParams;
    private boolean mAddDefaultParams;
    private boolean mAddNetSecurityParams;
    private PbBatchSupport mBatchType;
    private long mCreateAt;
    private long mDelayTimeMillis;
    private int mMaxRetry;
    private PbMethod mMethod;
    private String mName;
    private Map<String, String> mParams;
    private String mPingbackHost;
    private String mPingbackUrl;
    private Map<String, String> mQueryParams;
    private int mRetryCount;
    private PbSendPolicy mSendPolicy;
    private long mSendTargetTimeMillis;
    private String mSignature;
    private long mTrackingId;
    private long id;
    /**
     * Transient, so a deserialized instance reads false here and recycle leaves it out of the
     * pool.
     */
    private transient boolean isFromPool;
    private transient long mAddTimestamp;

    @Deprecated
    protected Pingback(String url, Map<String, String> params, PbSendPolicy sendPolicy, boolean isBatchPingback) {
        this(url, params, sendPolicy, PbBatchSupport.BATCH, getDefaultMethod(), isBatchPingback);
    }

    /**
     * Applies the defaults for id and timestamps first, then update stamps the creation time and
     * tracking id with the current clock.
     */
    @Deprecated
    protected Pingback(String url, Map<String, String> params, PbSendPolicy sendPolicy, PbBatchSupport batchType, PbMethod method, boolean addDefaultParams) {
        this.mSendTargetTimeMillis = 0;
        this.id = -1;
        this.isFromPool = false;
        this.mAddTimestamp = 0;
        update(url, params, sendPolicy, batchType, method, addDefaultParams);
    }

    /**
     * Unlike update, reset leaves the creation time and tracking id at -1 and the policy at
     * ACCUMULATE.
     */
    protected Pingback() {
        this.mSendTargetTimeMillis = 0;
        this.id = -1;
        this.isFromPool = false;
        this.mAddTimestamp = 0;
        reset();
        clearFieldsValues();
    }

    @Deprecated
    public static Pingback obtain() {
        return obtainByPolicy(PbSendPolicy.IMMEDIATELY);
    }

    @Deprecated
    public static Pingback obtain(String url) {
        return obtainByPolicy(PbSendPolicy.IMMEDIATELY).initUrl(url);
    }

    @Deprecated
    public static Pingback obtainBatch(String url, Map<String, String> params) {
        return obtainByPolicy(PbSendPolicy.ACCUMULATE).initUrl(url).initParameters(params);
    }

    @Deprecated
    public static Pingback obtainNoBatch(String url) {
        return obtainByPolicy(PbSendPolicy.IMMEDIATELY).initUrl(url).disableDefaultParams();
    }

    @Deprecated
    public static Pingback obtain(Map<String, String> params) {
        return obtainByPolicy(PbSendPolicy.IMMEDIATELY).initParameters(params);
    }

    @Deprecated
    public static Pingback obtain(String url, Map<String, String> params) {
        return obtainByPolicy(PbSendPolicy.IMMEDIATELY).initUrl(url).initParameters(params);
    }

    @Deprecated
    public static Pingback obtain(String url, Map<String, String> params, PbSendPolicy sendPolicy, boolean isBatchPingback) {
        Pingback ret = PINGBACK_POOL.acquire();
        if (ret == null) {
            PingbackLog.v(TAG, "Create new");
            ret = new Pingback(url, params, sendPolicy, PbBatchSupport.BATCH, getDefaultMethod(), isBatchPingback);
        } else {
            PingbackLog.v(TAG, "Obtained from pool");
            ret.update(url, params, sendPolicy, PbBatchSupport.BATCH, getDefaultMethod(), isBatchPingback);
        }
        // Must come after update, because update calls clearFieldsValues, which sets this flag
        // back to false.
        ret.isFromPool = true;
        return ret;
    }

    /**
     * Passes true as the last argument, which update stores as mAddDefaultParams, so every factory
     * starts with default parameters on; obtainNoBatch turns them off afterwards.
     */
    private static Pingback obtainByPolicy(PbSendPolicy sendPolicy) {
        return obtain(null, null, sendPolicy, true);
    }

    public static Pingback instantPingback() {
        return obtainByPolicy(PbSendPolicy.IMMEDIATELY);
    }

    public static Pingback accumulatePingback() {
        return obtainByPolicy(PbSendPolicy.ACCUMULATE);
    }

    /**
     * Delays below 1000 ms fall back to IMMEDIATELY: delayPingback(500) sends at once, while
     * delayPingback(5000) gets policy DELAY with a 5000 ms delay.
     */
    public static Pingback delayPingback(long delayTimeMillis) {
        return obtainByPolicy(PbSendPolicy.DELAY).setDelayTimeMillis(delayTimeMillis);
    }

    private static PbMethod getDefaultMethod() {
        return PbMethod.GET;
    }

    /**
     * Restores construction defaults and drops the parameter map, so params handed in through
     * initParameters are no longer referenced.
     */
    private void reset() {
        this.mPingbackUrl = null;
        this.mParams = null;
        this.mSendPolicy = PbSendPolicy.ACCUMULATE;
        this.mBatchType = PbBatchSupport.BATCH;
        this.mMethod = getDefaultMethod();
        this.mAddDefaultParams = true;
        this.mAddNetSecurityParams = false;
        this.mCreateAt = -1;
        this.mTrackingId = -1;
        clearFieldsValues();
    }

    private void update(String url, Map<String, String> params, PbSendPolicy sendPolicy, PbBatchSupport batchType, PbMethod method, boolean addDefaultParams) {
        this.mPingbackUrl = url;
        this.mParams = params;
        this.mSendPolicy = sendPolicy;
        this.mBatchType = batchType;
        this.mMethod = method;
        this.mAddDefaultParams = addDefaultParams;
        this.mAddNetSecurityParams = false;
        this.mCreateAt = System.currentTimeMillis();
        this.mTrackingId = this.mCreateAt;
        clearFieldsValues();
        // Runs after clearFieldsValues, so the delay it checks is 0 at this point.
        validate();
    }

    /**
     * Only logs, and only in debug: it flags a URL that carries a query string (at warning level
     * unless the method is GET) and a positive delay without the DELAY policy.
     */
    private void validate() {
        if (PingbackLog.isDebug()) {
            if (!TextUtils.isEmpty(this.mPingbackUrl) && this.mPingbackUrl.indexOf(63) >= 0) {
                if (this.mMethod == PbMethod.GET) {
                    PingbackLog.i(TAG, "Passing pingback parameters in Url query string! -- ", this.mPingbackUrl);
                } else {
                    PingbackLog.w(TAG, "Passing pingback parameters in Url query string while Posting -- ", this.mPingbackUrl);
                }
            }
            if (this.mDelayTimeMillis > 0 && this.mSendPolicy != PbSendPolicy.DELAY) {
                PingbackLog.w(TAG, new RuntimeException("Invalid Pingback config: Set a delay time but mSendPolicy is not DELAY!"));
            }
        }
    }

    /**
     * Clears per-send state, including the pool flag, the id (back to -1) and the cached host and
     * query parsed from the URL.
     */
    private void clearFieldsValues() {
        this.mDelayTimeMillis = 0;
        this.mRetryCount = 0;
        this.mMaxRetry = 0;
        this.mSendTargetTimeMillis = 0;
        this.mQueryParams = null;
        this.mPingbackHost = null;
        this.mName = null;
        this.mSignature = null;
        this.isFromPool = false;
        this.mAddTimestamp = -1;
        this.id = -1;
        this.hasAddedFixedParams = false;
        this.hasAddNetSecurityParams = false;
    }

    private void initParamsMap() {
        if (this.mParams == null) {
            this.mParams = new LinkedHashMap();
        }
    }

    public void recycle() {
        // reset clears isFromPool, so a second recycle on the same object returns here without
        // touching the pool. After recycling, the caller must drop the object, since a later
        // obtain may hand it out again.
        if (this.isFromPool) {
            reset();
            try {
                Object[] objArr;
                // release returns false when the pool is full and throws IllegalStateException if
                // this instance is already pooled.
                if (PINGBACK_POOL.release(this)) {
                    objArr = new Object[]{"Pingback recycled."};
                } else {
                    objArr = new Object[]{"Pool is full."};
                }
                PingbackLog.v(TAG, objArr);
            } catch (IllegalStateException e) {
                PingbackLog.v(TAG, "Already in pool.");
            }
        }
    }

    /**
     * A null value is ignored and leaves any existing entry for the key unchanged; the map is
     * created on first use either way.
     */
    public Pingback addParam(String key, String value) {
        initParamsMap();
        if (value != null) {
            this.mParams.put(key, value);
        }
        return this;
    }

    /**
     * Adds only when the key is absent; a null value is still ignored by addParam.
     */
    public Pingback addParamIfNotContains(String key, String value) {
        if (this.mParams == null || !this.mParams.containsKey(key)) {
            return addParam(key, value);
        }
        return this;
    }

    public Pingback addParams(Map<String, String> params) {
        if (!(params == null || params.isEmpty())) {
            if (this.mParams == null) {
                this.mParams = new LinkedHashMap(params.size());
            }
            this.mParams.putAll(params);
        }
        return this;
    }

    /**
     * Passing true marks the fixed parameters as added, so addAutoParameters skips the registry's
     * common parameters.
     */
    public final void appendParameters(PingbackParameterAppender appender, boolean isFixedParameter) {
        if (appender != null) {
            appender.appendParameter(this);
            if (isFixedParameter) {
                this.hasAddedFixedParams = true;
            }
        }
    }

    public Pingback disableBatch() {
        this.mBatchType = PbBatchSupport.NO_BATCH;
        return this;
    }

    public Pingback disableDefaultParams() {
        this.mAddDefaultParams = false;
        return this;
    }

    /**
     * These go through setMaxRetry, so they have no effect once the retry count is above zero.
     */
    public Pingback disableRetry() {
        return setMaxRetry(0);
    }

    public Pingback enableRetry() {
        return setMaxRetry(3);
    }

    public Pingback enableRetry(int maxRetry) {
        return setMaxRetry(maxRetry);
    }

    public long getAddTimestamp() {
        return this.mAddTimestamp;
    }

    public PbBatchSupport getBatchType() {
        return this.mBatchType;
    }

    public long getCreateAt() {
        return this.mCreateAt;
    }

    public long getDelayTimeMillis() {
        return this.mDelayTimeMillis;
    }

    /**
     * Parses on the first call only; the cache lasts until clearFieldsValues runs, so a later
     * initUrl does not change the host returned.
     */
    public final String getHost() {
        parseUrlInfo();
        return this.mPingbackHost;
    }

    public long getId() {
        return this.id;
    }

    public int getMaxRetry() {
        return this.mMaxRetry;
    }

    public PbMethod getMethod() {
        return this.mMethod;
    }

    public String getName() {
        return this.mName;
    }

    /**
     * Returns the live map itself, not a copy. In debug builds, reading it also adds the automatic
     * parameters.
     */
    public final Map<String, String> getParams() {
        initParamsMap();
        if (PingbackLog.isDebug()) {
            addAutoParameters();
        }
        return this.mParams;
    }

    public final Map<String, String> getQueryParams() {
        parseUrlInfo();
        return this.mQueryParams;
    }

    public int getRetryCount() {
        return this.mRetryCount;
    }

    public PbSendPolicy getSendPolicy() {
        return this.mSendPolicy;
    }

    public long getSendTargetTimeMillis() {
        return this.mSendTargetTimeMillis;
    }

    public String getSignature() {
        return this.mSignature;
    }

    /**
     * An empty URL is replaced by the registry default and stored, so later calls and parseUrlInfo
     * see that default.
     */
    public final String getUrl() {
        if (StringUtils.isEmpty(this.mPingbackUrl)) {
            this.mPingbackUrl = PingbackParameterRegistry.getInstance().getDefaultPingbackUrl();
        }
        return this.mPingbackUrl;
    }

    // Waits 10 seconds per attempt already made, at most 300 seconds.
    boolean handleRetry() {
        long retryTimes = this.mRetryCount;
        // With setMaxRetry(3) the count starts at 1: the first call waits 10 s and sends
        // retry_times=1, the second waits 20 s with retry_times=2, and the third returns false
        // because 3 >= 3.
        if (retryTimes >= this.mMaxRetry) {
            return false;
        }
        long waitSeconds = retryTimes * 10;
        if (waitSeconds > 300) {
            waitSeconds = 300;
        }
        this.mRetryCount++;
        // Through setDelayTimeMillis, a wait of at least 1 s switches the policy to DELAY.
        setDelayTimeSeconds(waitSeconds);
        addParam("retry_times", String.valueOf(retryTimes));
        return true;
    }

    /**
     * The id starts at -1 and resetId restores that value; zero also counts as not assigned.
     */
    public boolean hasValidId() {
        return this.id > 0;
    }

    /**
     * With no map yet, the caller's map itself is adopted, so later addParam calls write into it.
     * If a map already exists, debug builds throw and release builds merge the new entries in.
     */
    public Pingback initParameters(Map<String, String> params) {
        if (params != null) {
            if (this.mParams == null) {
                this.mParams = params;
            } else if (PingbackLog.isDebug()) {
                throw new PingbackRuntimeException("Parameters already initialized");
            } else {
                this.mParams.putAll(params);
            }
        }
        return this;
    }

    public Pingback initUrl(String pingbackUrl) {
        this.mPingbackUrl = pingbackUrl;
        return this;
    }

    public boolean isAddDefaultParams() {
        return this.mAddDefaultParams;
    }

    public boolean isAddNetSecurityParams() {
        return this.mAddNetSecurityParams;
    }

    boolean isRetryPingback() {
        return this.mMaxRetry != 0;
    }

    public final void processBeforeSend() {
        addAutoParameters();
    }

    void resetId() {
        this.id = -1;
    }

    /**
     * Checks the black list against name and signature at send time, so setName and setSignature
     * must be called before send.
     */
    public final void send() {
        if (!CloudControlManager.isBlackList(this.mName, this.mSignature)) {
            PingbackManagerInternal.getInstance().addPingback(this);
        } else {
            PingbackLog.d(TAG, "Dropping pingback due to black list matched: ", this.mName, ", ", this.mSignature);
        }
    }

    public Pingback setAddDefaultParams(boolean addDefaultParams) {
        this.mAddDefaultParams = addDefaultParams;
        return this;
    }

    public Pingback setAddNetSecurityParams(boolean addNetSecurityParams) {
        this.mAddNetSecurityParams = addNetSecurityParams;
        return this;
    }

    public void setAddTimestamp(long addTimestamp) {
        this.mAddTimestamp = addTimestamp;
    }

    @Deprecated
    public Pingback setBatchType(PbBatchSupport batchType) {
        this.mBatchType = batchType;
        return this;
    }

    /**
     * Anything under 1000 ms, including 0 or a negative value, clears both the delay and the
     * target time and forces IMMEDIATELY, overriding ACCUMULATE. For example, 999 sends at once,
     * while 1000 becomes DELAY.
     */
    public Pingback setDelayTimeMillis(long delayTimeMillis) {
        if (delayTimeMillis >= 1000) {
            this.mDelayTimeMillis = delayTimeMillis;
            this.mSendPolicy = PbSendPolicy.DELAY;
            PingbackLog.i(TAG, "Set delay: ", delayTimeMillis, " ms");
        } else {
            this.mDelayTimeMillis = 0;
            this.mSendTargetTimeMillis = 0;
            this.mSendPolicy = PbSendPolicy.IMMEDIATELY;
        }
        return this;
    }

    public Pingback setDelayTimeSeconds(long delayTimeSeconds) {
        return setDelayTimeMillis(1000 * delayTimeSeconds);
    }

    public void setFromPool(boolean fromPool) {
        this.isFromPool = fromPool;
    }

    /**
     * Ten is the ceiling that setMaxRetry allows and that toString reports as Guaranteed.
     */
    public Pingback setGuaranteed(boolean guaranteed) {
        setMaxRetry(guaranteed ? 10 : 0);
        return this;
    }

    public void setId(long id) {
        this.id = id;
    }

    /**
     * Only the first call on a fresh or reset instance counts, because this method itself sets the
     * retry count to 1 and later calls see a count above zero. Values above 10 are clamped to 10.
     */
    public Pingback setMaxRetry(int maxRetry) {
        if (this.mRetryCount > 0) {
            return this;
        }
        if (maxRetry >= 10) {
            this.mMaxRetry = 10;
        } else {
            this.mMaxRetry = maxRetry;
        }
        this.mRetryCount = 1;
        return this;
    }

    public Pingback setMethod(PbMethod method) {
        this.mMethod = method;
        return this;
    }

    public Pingback setName(String name) {
        this.mName = name;
        return this;
    }

    public Pingback setSignature(String signature) {
        this.mSignature = signature;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("Pingback{");
        sb.append("trackId=").append(this.mTrackingId);
        sb.append(", id=").append(this.id);
        sb.append(", createAt=").append(this.mCreateAt);
        sb.append(", mSendPolicy=").append(this.mSendPolicy);
        sb.append(", mBatchType=").append(this.mBatchType);
        sb.append(", mPbMethod=").append(this.mMethod);
        sb.append(", mAddDefaultParams=").append(this.mAddDefaultParams);
        sb.append(", mSignature=").append(this.mSignature);
        // Reports the cap of 10 or more as guaranteed, a limit of 0 or less as disabled, and
        // anything else as current count over limit.
        if (this.mMaxRetry >= 10) {
            sb.append(", Retry=[Guaranteed], Requested=").append(this.mMaxRetry);
        } else if (this.mMaxRetry <= 0) {
            sb.append(", Retry=[DISABLED]");
        } else {
            sb.append(", Retry=").append(this.mRetryCount).append("/").append(this.mMaxRetry);
        }
        sb.append(", mParams=").append(this.mParams);
        sb.append(", mUrl=").append(this.mPingbackUrl);
        sb.append('}');
        return sb.toString();
    }

    /**
     * Stores and returns now plus the delay for DELAY, and 0 for every other policy.
     */
    long updateSendTargetTime() {
        if (this.mSendPolicy == PbSendPolicy.DELAY) {
            this.mSendTargetTimeMillis = System.currentTimeMillis() + this.mDelayTimeMillis;
            PingbackLog.v(TAG, "Delay target time updated: ", this.mSendTargetTimeMillis);
        } else {
            this.mSendTargetTimeMillis = 0;
        }
        return this.mSendTargetTimeMillis;
    }

    public Pingback useGetMethod() {
        this.mMethod = PbMethod.GET;
        return this;
    }

    public Pingback usePostMethod() {
        this.mMethod = PbMethod.POST;
        return this;
    }

    private void addAutoParameters() {
        // Skips the common parameters when default params are off or fixed parameters were already
        // appended.
        if (!(!this.mAddDefaultParams || this.hasAddedFixedParams)) {
            PingbackParameterAppender appender = PingbackParameterRegistry.getInstance().getCommonParameter(getUrl());
            if (appender != null) {
                appender.appendParameter(this);
            } else {
                PingbackLog.w(TAG, "No common parameters registered for url: ", getUrl());
            }
            // Set even when no appender is registered, so the warning appears at most once for
            // each pingback.
            this.hasAddedFixedParams = true;
        }
        if (this.mAddNetSecurityParams && !this.hasAddNetSecurityParams) {
            // Ensures a map exists before the appender writes into it.
            initParamsMap();
            PingbackParameterAppender netSecurityAppender = PingbackParameterRegistry.getInstance().getNetworkSecurityParameterAppender();
            if (netSecurityAppender != null) {
                netSecurityAppender.appendParameter(this);
            }
            this.hasAddNetSecurityParams = true;
        }
        // Adds the creation time as stime unless the URL already carries one or the params hold
        // that key.
        if (!TextUtils.isEmpty(this.mPingbackUrl) && !this.mPingbackUrl.contains("stime=")) {
            addParamIfNotContains("stime", String.valueOf(this.mCreateAt));
        }
    }

    /**
     * Splits at the first question mark only: "x/y?a=1?b" gives host "x/y" and query "a=1?b". A
     * URL without one keeps the whole URL as host and parses a null query.
     */
    private void parseUrlInfo() {
        if (this.mPingbackHost == null) {
            String queryStr;
            String url = getUrl();
            if (url.indexOf(63) >= 0) {
                String[] hostInfo = url.split("\\?", 2);
                this.mPingbackHost = hostInfo[0];
                queryStr = hostInfo[1];
            } else {
                this.mPingbackHost = url;
                queryStr = null;
            }
            this.mQueryParams = PingbackStringUtils.parseQueryParams(queryStr);
        }
    }
}

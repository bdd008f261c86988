package com.iqiyi.amoeba.pingback;

import android.content.Context;

import com.iqiyi.amoeba.util.AppInfoUtils;
import com.velreren.net.core.HttpManager;
import com.velreren.security.fingerprint.api.FingerprintHelper;
import com.velreren.security.fingerprint.provider.DefaultEnvironmentProvider;
import com.velreren.security.fingerprint.provider.DefaultParamProvider;
import com.velreren.security.fingerprint.provider.DefaultStorageProvider;
import com.velreren.c.a.init.SdkConfig;
import com.velreren.c.a.init.SdkInitializer;
import com.velreren.c.a.init.passport.DefaultPassportProvider;
import com.qualafen.crashreporter.utils.DebugUtils;

import java.io.File;
import java.util.Map;

import org.velreren.android.pingback.Pingback;
import org.velreren.android.pingback.PingbackInitializer;
import org.velreren.android.pingback.contract.ActPingbackModel;
import org.velreren.android.pingback.contract.PlayerPingbackModel;
import org.velreren.android.pingback.contract.StartExitPingbackModel;
import org.velreren.android.pingback.params.BaseCommonParameterAppender;
import org.velreren.net.DnsLookupRequest;
import org.velreren.net.NetworkAdapter;

/**
 * Builds and sends pingbacks. init2 must run before any send method, because pingbackContext stays
 * null until then and the exit events call it without a check.
 */
public class PingbackSender {

    public enum EventType {
        STARTPLAY,
        ENDPLAY,
        USERACTION,
        PLAYEVENT
    }

    static PingbackSender instance;

    Context context = null;
    PingbackDeviceContext pingbackContext = null;


    public static PingbackSender getInstance() {
        if (instance == null)
            instance = new PingbackSender();

        return instance;
    }

    /**
     * Start-play event, type "1". Keys missing from params are sent as null, since Map.get returns
     * null for them. This is the only variant that forwards "ve" from params; the others send it
     * empty. stime is epoch seconds: 1700000000123 ms gives "1700000000".
     */
    private void sendStartPlay(Map<String, String> params) {
        PlayerPingbackModel.obtain()
                .t("1")
                .extraParam("c1", "")
                .extraParam("ve", params.get("ve"))
                .extraParam("ht", "")
                .extraParam("hu", "")
                .extraParam("isdm", "")
                .extraParam("duby", "")
                .extraParam("ra", "")
                .extraParam("clt", "")
                .extraParam("s2", params.get("s2"))
                .extraParam("s3", params.get("s3"))
                .extraParam("s4", params.get("s4"))
                .extraParam("ps2", params.get("ps2"))
                .extraParam("ps3", params.get("ps3"))
                .extraParam("ps4", params.get("ps4"))
                .extraParam("stype", "")
                .extraParam("pt", params.get("pt"))
                .extraParam("r", params.get("r"))
                .extraParam("vre_w", params.get("vre_w"))
                .extraParam("ftm", params.get("ftm"))
                .extraParam("fext", params.get("fext"))
                .extraParam("fsize", params.get("fsize"))
                .extraParam("vre_h", params.get("vre_h"))
                .extraParam("filetype", params.get("filetype"))
                .extraParam("stime", Long.toString(System.currentTimeMillis() / 1000))
                .extraParam("pumav", params.get("pumav"))
                .send();
    }

    /**
     * End-play event, type "13". It adds "endtp" to the common player fields.
     */
    private void sendEndPlay(Map<String, String> params) {
        PlayerPingbackModel.obtain()
                .t("13")
                .extraParam("c1", "")
                .extraParam("ve", "")
                .extraParam("ht", "")
                .extraParam("hu", "")
                .extraParam("isdm", "")
                .extraParam("duby", "")
                .extraParam("ra", "")
                .extraParam("clt", "")
                .extraParam("s2", params.get("s2"))
                .extraParam("s3", params.get("s3"))
                .extraParam("s4", params.get("s4"))
                .extraParam("ps2", params.get("ps2"))
                .extraParam("ps3", params.get("ps3"))
                .extraParam("ps4", params.get("ps4"))
                .extraParam("stype", "")
                .extraParam("pt", params.get("pt"))
                .extraParam("r", params.get("r"))
                .extraParam("vre_w", params.get("vre_w"))
                .extraParam("ftm", params.get("ftm"))
                .extraParam("fext", params.get("fext"))
                .extraParam("fsize", params.get("fsize"))
                .extraParam("vre_h", params.get("vre_h"))
                .extraParam("filetype", params.get("filetype"))
                .extraParam("stime", Long.toString(System.currentTimeMillis() / 1000))
                .extraParam("endtp", params.get("endtp"))
                .extraParam("pumav", params.get("pumav"))
                .send();
    }

    /**
     * Pool sizes scale with the core count. On 8 cores the execute values are 8 and 64 and the
     * complete values are 8 and 32. The cache lives in "http_cache" under the app's external dir.
     */
    private void initHttpCache() {
        int processorCount = Runtime.getRuntime().availableProcessors();

        // http_cache dir
        DnsLookupRequest.Factory factory = new DnsLookupRequest.Factory();
        factory.setCacheDir(new File(AppInfoUtils.getExternalDir(context, "http_cache")))
                .setDebug(DebugUtils.isDebug())
                .setExecuteConcurrency(processorCount, processorCount * 8)
                .setCompleteConcurrency(processorCount, processorCount * 4);

        // The adapter and config are set before init, so the manager starts with them.
        HttpManager.getInstance().setAdapter(new NetworkAdapter()).setConfig(factory.create()).init(context);
    }

    /**
     * User-action event, type "5". It adds drgfr, drgto and a.
     */
    private void sendUserAction(Map<String, String> params) {
        PlayerPingbackModel.obtain()
                .t("5")
                .extraParam("c1", "")
                .extraParam("ve", "")
                .extraParam("ht", "")
                .extraParam("hu", "")
                .extraParam("isdm", "")
                .extraParam("duby", "")
                .extraParam("ra", "")
                .extraParam("clt", "")
                .extraParam("s2", params.get("s2"))
                .extraParam("s3", params.get("s3"))
                .extraParam("s4", params.get("s4"))
                .extraParam("ps2", params.get("ps2"))
                .extraParam("ps3", params.get("ps3"))
                .extraParam("ps4", params.get("ps4"))
                .extraParam("stype", "")
                .extraParam("pt", params.get("pt"))
                .extraParam("r", params.get("r"))
                .extraParam("vre_w", params.get("vre_w"))
                .extraParam("ftm", params.get("ftm"))
                .extraParam("fext", params.get("fext"))
                .extraParam("fsize", params.get("fsize"))
                .extraParam("vre_h", params.get("vre_h"))
                .extraParam("filetype", params.get("filetype"))
                .extraParam("stime", Long.toString(System.currentTimeMillis() / 1000))
                .extraParam("drgfr", params.get("drgfr"))
                .extraParam("drgto", params.get("drgto"))
                .extraParam("a", params.get("a"))
                .extraParam("pumav", params.get("pumav"))
                .send();
    }

    /**
     * Play event, type "12". It adds "fa".
     */
    private void sendPlayEvent(Map<String, String> params) {
        PlayerPingbackModel.obtain()
                .t("12")
                .extraParam("c1", "")
                .extraParam("ve", "")
                .extraParam("ht", "")
                .extraParam("hu", "")
                .extraParam("isdm", "")
                .extraParam("duby", "")
                .extraParam("ra", "")
                .extraParam("clt", "")
                .extraParam("s2", params.get("s2"))
                .extraParam("s3", params.get("s3"))
                .extraParam("s4", params.get("s4"))
                .extraParam("ps2", params.get("ps2"))
                .extraParam("ps3", params.get("ps3"))
                .extraParam("ps4", params.get("ps4"))
                .extraParam("stype", "")
                .extraParam("pt", params.get("pt"))
                .extraParam("r", params.get("r"))
                .extraParam("ver_w", params.get("ver_w"))
                .extraParam("ftm", params.get("ftm"))
                .extraParam("fext", params.get("fext"))
                .extraParam("fsize", params.get("fsize"))
                .extraParam("vre_h", params.get("vre_h"))
                .extraParam("filetype", params.get("filetype"))
                .extraParam("stime", Long.toString(System.currentTimeMillis() / 1000))
                .extraParam("fa", params.get("fa"))
                .extraParam("pumav", params.get("pumav"))
                .send();
    }

    /**
     * Steps run in this order: the static app context and device context first, then HTTP, the
     * SDK, the fingerprint request, and last the pingback library, which receives pingbackContext
     * and the appender. Calling it again replaces the context and repeats every step.
     */
    public void init2(Context context) {
        this.context = context;
        org.velreren.context.AppContextUtils.appContext = this.context;
        pingbackContext = new PingbackDeviceContext(context);

        initHttpCache();

        SdkConfig sdkConfig = new SdkConfig.SdkConfigBuilder()
                .setPassport(new DefaultPassportProvider())
                .setParamProvider(new DefaultParamProvider())
                .setEnvironmentProvider(new DefaultEnvironmentProvider())
                .setStorageProvider(new DefaultStorageProvider()).build();

        SdkInitializer.getInstance().init(this.context, sdkConfig);
        FingerprintHelper.requestDfp(this.context, null);
        CommonParamAppender commonParamAppender = new CommonParamAppender();
        new PingbackInitializer(this.context)
                .setPingbackContext(pingbackContext)
                .setDebugMode(DebugUtils.isDebug())
                .setP1CommonParameters(commonParamAppender)
                .setMonitorQos(false)
                .setCloudControl(false)
                .init();
    }


    /**
     * Unknown types send nothing. A null eventType throws NullPointerException at the switch.
     */
    public void sendEvent(EventType eventType, Map<String, String> params) {
        switch (eventType) {
            case STARTPLAY:
                sendStartPlay(params);
                break;
            case ENDPLAY:
                sendEndPlay(params);
                break;
            case USERACTION:
                sendUserAction(params);
                break;
            case PLAYEVENT:
                sendPlayEvent(params);
                break;
            default:
                break;

        }
    }

    /**
     * tm is the session length in milliseconds, built from whole seconds, so it is always a
     * multiple of 1000. A start at 1000 s and now at 1012.7 s gives "12000". If no start time is
     * stored, getStartTime returns 0 and tm becomes the full epoch time in ms.
     */
    public void sendStartExit(String sttype) {
        //启动消耗时间
        String tm = Long.toString((System.currentTimeMillis() / 1000 - SessionStore.getInstance().getStartTime()) * 1000);
        StartExitPingbackModel.obtain()
                .tm(tm)
                .t("3")//启动事件用3
                .re(pingbackContext.getResolution())
                .os(pingbackContext.getOsVersion())
                .extraParam("rid", pingbackContext.getRid())
                .extraParam("stime", Long.toString(System.currentTimeMillis() / 1000))
                .extraParam("sttype", sttype)
                .send();

    }

    /**
     * Type "22". ce and s2 to s4 are read from SessionStore, so set them before calling.
     */
    public void sendBlockClick(String rpage, String block, String subRpage) {
        ActPingbackModel.obtain()
                .t("22")
                .ce(SessionStore.getInstance().getCe())
                .s4(SessionStore.getInstance().getS4())
                .s2(SessionStore.getInstance().getS2())
                .s3(SessionStore.getInstance().getS3())
                .block(block)
                .rpage(rpage)
                .extraParam("hu","")
                .extraParam("sub_rpage",subRpage)
                .extraParam("stime",Long.toString(System.currentTimeMillis() / 1000))
                .send();
    }

        /**
         * Type "20". rseat is sent both as r and as rseat.
         */
        public void sendRseatClick(String rpage, String subRpage, String block,String rseat) {
        ActPingbackModel.obtain()
                .t("20")
                .ce(SessionStore.getInstance().getCe())
                .position("")
                .block(block)
                .r(rseat)
                .rpage(rpage)
                .rseat(rseat)
                .extraParam("hu","")
                .extraParam("sub_rpage",subRpage)
                .extraParam("stime",Long.toString(System.currentTimeMillis() / 1000))
                .send();
    }

    /**
     * Returns "" before init2 instead of failing.
     */
    public String getIqid() {
        if (pingbackContext != null) {
            return pingbackContext.getIqid();
        } else {
            return "";
        }
    }

    /**
     * Type "14", with tm computed the same way as in sendStartExit. Unlike the start event, rid is
     * not added.
     */
    public void sendEndExit(String exittp) {
        //启动消耗时间
        String tm = Long.toString((System.currentTimeMillis() / 1000 - SessionStore.getInstance().getStartTime()) * 1000);
        StartExitPingbackModel.obtain()
                .tm(tm)
                .t("14")// 结束事件用14
                .os(pingbackContext.getOsVersion())
                .re(pingbackContext.getResolution())
                .extraParam("exittp", exittp)
                .extraParam("stime", Long.toString(System.currentTimeMillis() / 1000))
                .send();
    }

    /**
     * Type "21". itemlist is sent empty twice, once as a model field and once as an extra
     * parameter.
     */
    public void sendPageShow(String rpage, String subRpage,String block) {
        ActPingbackModel.obtain()
                .t("21")
                .ce(SessionStore.getInstance().getCe())
                .rpage(rpage)
                .block(block)
                .position("")
                .itemlist("")
                .extraParam("hu","")
                .extraParam("sub_rpage",subRpage)
                .extraParam("itemlist","")
                .extraParam("stime",Long.toString(System.currentTimeMillis() / 1000))
                .send();
    }

    /**
     * Type "30". Unlike the exit events, tm here is a raw millisecond difference from the stored
     * activity start. If none is stored, it is the full epoch time in ms.
     */
    public void sendPageDuration(String rpage, String block, String subRpage) {
        String tm = Long.toString(System.currentTimeMillis() - SessionStore.getInstance().getActivityStartTime());
        ActPingbackModel.obtain()
                .t("30")
                .ce(SessionStore.getInstance().getCe())
                .block(block)
                .rpage(rpage)
                .tm(tm)
                .extraParam("sub_rpage",subRpage)
                .extraParam("stime",Long.toString(System.currentTimeMillis() / 1000))
                .send();
    }


    /**
     * Inner class, so it reads the outer pingbackContext, which init2 sets before creating it.
     * addParamIfNotContains keeps any value a pingback already has, so these entries act only as
     * defaults. mod is read fresh on every pingback.
     */
    public class CommonParamAppender extends BaseCommonParameterAppender {

        @Override
        public boolean appendParameter(Pingback pingback) {
            pingback.addParamIfNotContains("iqid", pingbackContext.getIqid());
            pingback.addParamIfNotContains("biqid", pingbackContext.getBiqid());
            pingback.addParamIfNotContains("model", pingbackContext.getModel());
            pingback.addParamIfNotContains("ntwk", pingbackContext.getNetwork());
            pingback.addParamIfNotContains("retry", pingbackContext.getRetry());
            pingback.addParamIfNotContains("mod", pingbackContext.getMode());
            pingback.addParamIfNotContains("mkey", "YOUR_PARAM_KEY_PHONE");

            return true;
        }
    }
}

/*
 * Builds the one OkHttpClient used for image loading and keeps it in a static field, so only the
 * first call's ImageLoaderConfig takes effect. The client gets an optional connection pool,
 * connect timeout and SSL socket factory from the config, a group of per-call event listeners, and
 * one application interceptor. On every request that interceptor reads a fresh parameter map from
 * the config's ExtraInfoProvider, rewrites the host and the http/https scheme from it, and adds
 * two headers. A request carrying the "fallbackToHttp" header, which OkHttpNetworkFetcher adds on
 * its last SSL retry, keeps its scheme.
 */
package org.velreren.basecore.imageloader;

import android.text.TextUtils;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSocketFactory;

import org.velreren.basecore.okhttp.events.EventListenerFactoryGroup;
import org.velreren.basecore.imageloader.listener.NetworkEventListener;

public class OkHttpClientFactory {


    /**
     * Shared by every caller; it is assigned only at the end of createClient, with no locking.
     */
    private static OkHttpClient client = null;

    /**
     * 获得客户端
     */
    public static OkHttpClient createClient(ImageLoaderConfig imageLoaderConfig) {
        // Later calls return the first client and ignore the config they pass.
        if (client != null) {
            return client;
        }
        final ImageLoaderConfig.ExtraInfoProvider extraInfoProvider = imageLoaderConfig.getExtraInfoProvider();

        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        if (imageLoaderConfig.getConnectionPool() != null) {
            builder.connectionPool(imageLoaderConfig.getConnectionPool());
        }
        // Milliseconds; zero or negative keeps OkHttp's default connect timeout. Read and write
        // timeouts are never changed here.
        if (imageLoaderConfig.getTimeout() > 0) {
            builder.connectTimeout(imageLoaderConfig.getTimeout(), TimeUnit.MILLISECONDS);
        }
        addEventListeners(imageLoaderConfig, builder);

        // 域名替换和http替换https功能
        builder.addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request original = chain.request();
                HttpUrl originUrl = original.url();
                Request.Builder builder = original.newBuilder();

                // Rebuilt per request, so values the provider changes take effect on the next
                // request. A null provider or null map leaves it empty, and every lookup below
                // then returns null and skips its step.
                Map<String, Object> extraParams = new HashMap<>();
                if (extraInfoProvider != null) {
                    Map<String, Object> providerParams = extraInfoProvider.getExtraParams();
                    if (providerParams != null && !providerParams.isEmpty()) {
                        extraParams.putAll(providerParams);
                    }
                }

                // 处理域名替换
                Map<String, String> domains = (Map<String, String>) extraParams.get("domain");
                if (domains != null && !domains.isEmpty()) {
                    String host = originUrl.host();
                    String newHost = domains.get(host);
                    if (!TextUtils.isEmpty(newHost)) {
                        ImageLoaderLog.warn("OkHttpClientFactory", "mobile network, need to replace the origin url host, ori=", originUrl.host(), ", new=", newHost);
                        originUrl = originUrl.newBuilder().host(newHost).build();
                        builder.url(originUrl);
                    }
                }

                // 避免重复回降多次
                if (original.header("fallbackToHttp") != null) {
                    builder.removeHeader("fallbackToHttp");

                } else {
                    // 处理https替换
                    Map<String, String> httpsList = (Map<String, String>) extraParams.get("https_replace_list");
                    // Host-to-host map; a host with a non-empty entry gets its scheme and host
                    // rewritten below.
                    if (httpsList != null && httpsList.size() > 0) {
                        // 不为空，表示此域名需要替换
                        String host = originUrl.host();
                        String newHost = httpsList.get(host);
                        if (!TextUtils.isEmpty(newHost)) {
                            // https or http
                            HttpUrl.Builder urlBuilder = originUrl.newBuilder();
                            Map<String, Integer> sslList = (Map<String, Integer>) extraParams.get("https_replace_ssl_list");
                            int sslFlag = 1;
                            if (sslList != null && !sslList.isEmpty()) {
                                Integer ssl = sslList.get(host);
                                if (ssl != null) {
                                    sslFlag = ssl;
                                }
                            }
                            if (sslFlag == 1 && originUrl.scheme().equals("http")) {
                                ImageLoaderLog.debug("OkHttpClientFactory", "replace to https: ", originUrl.toString());
                                urlBuilder.scheme("https");
                            } else if (sslFlag == 0 && originUrl.scheme().equals("https")) {
                                ImageLoaderLog.debug("OkHttpClientFactory", "replace to http: ", originUrl.toString());
                                urlBuilder.scheme("http");
                            }

                            // host替换
                            if (!newHost.equals(originUrl.host())) {    // 不相等表示可替换
                                ImageLoaderLog.debug("OkHttpClientFactory", "replace host: ", originUrl.host(), " to ", newHost);
                                urlBuilder.host(newHost);
                            }

                            // 更新原始请求
                            builder.url(urlBuilder.build());
                        }
                    }
                }


                // 增加qyid为公共参数
                String qyid = (String) extraParams.get("aqyid");
                if (!TextUtils.isEmpty(qyid)) {
                    builder.header("qyid", qyid);
                }

                // 增加网络类型参数
                String netType = (String) extraParams.get("NetType");
                if (!TextUtils.isEmpty(netType)) {
                    builder.header("NetType", netType);
                }

                // 继续请求
                try {
                    return chain.proceed(builder.build());

                } catch (RuntimeException ex) {
                    throw new IOException(ex);
                }
            }
        });

        SSLSocketFactory socketFactory = imageLoaderConfig.getSslSocketFactory();
        if (socketFactory != null) {
            builder.sslSocketFactory(socketFactory);
        }

        // Built once; the interceptor captured extraInfoProvider, so it keeps reading the first
        // config's provider for the life of the client.
        client = builder.build();
        return client;
    }

    /**
     * 添加监听
     */
    private static void addEventListeners(final ImageLoaderConfig imageLoaderConfig, OkHttpClient.Builder builder) {
        EventListenerFactoryGroup eventListenerFactoryGroup = new EventListenerFactoryGroup();
        eventListenerFactoryGroup.addFactory(new EventListener.Factory() {
            @Override
            public EventListener create(Call call) {
                return new NetworkEventListener();
            }
        });
        if (imageLoaderConfig.getAuthenticator() != null) {
            eventListenerFactoryGroup.addFactory(new EventListener.Factory() {
                @Override
                public EventListener create(Call call) {
                    return imageLoaderConfig.getAuthenticator();
                }
            });
        }
        // 设置监听
        builder.eventListenerFactory(eventListenerFactoryGroup);
    }

}

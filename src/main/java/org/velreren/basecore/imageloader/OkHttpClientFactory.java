package org.velreren.basecore.imageloader;

import android.text.TextUtils;

import d.ab;
import d.e_2;
import d.p;
import d.s;
import d.t;
import d.w;
import d.z;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.velreren.basecore.okhttp.events.EventListenerFactoryGroup;
import org.velreren.basecore.imageloader.listener.NetworkEventListener;

public class OkHttpClientFactory {


    private static w client = null;

    /**
     * 获得客户端
     */
    public static w createClient(ImageLoaderConfig imageLoaderConfig) {
        if (client != null) {
            return client;
        }
        final ImageLoaderConfig.ExtraInfoProvider extraInfoProvider = imageLoaderConfig.getExtraInfoProvider();

        w.a_2 builder = new w.a_2();
        if (imageLoaderConfig.getConnectionPool() != null) {
            builder.a(imageLoaderConfig.getConnectionPool());
        }
        if (imageLoaderConfig.getTimeout() > 0) {
            builder.a(imageLoaderConfig.getTimeout());
        }
        addEventListeners(imageLoaderConfig, builder);

        // 域名替换和http替换https功能
        builder.a(new t() {
            @Override
            public ab a(t.a_2 chain) throws IOException {
                z original = chain.a();
                s originUrl = original.a();
                z.a_2 builder = original.e();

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
                    String host = originUrl.f();
                    String newHost = domains.get(host);
                    if (!TextUtils.isEmpty(newHost)) {
                        ImageLoaderLog.warn("OkHttpClientFactory", "mobile network, need to replace the origin url host, ori=", originUrl.f(), ", new=", newHost);
                        originUrl = originUrl.n().d(newHost).c();
                        builder.a(originUrl);
                    }
                }

                // 避免重复回降多次
                if (original.a("fallbackToHttp") != null) {
                    builder.b("fallbackToHttp");

                } else {
                    // 处理https替换
                    Map<String, String> httpsList = (Map<String, String>) extraParams.get("https_replace_list");
                    if (httpsList != null && httpsList.size() > 0) {
                        // 不为空，表示此域名需要替换
                        String host = originUrl.f();
                        String newHost = httpsList.get(host);
                        if (!TextUtils.isEmpty(newHost)) {
                            // https or http
                            s.a_2 urlBuilder = originUrl.n();
                            Map<String, Integer> sslList = (Map<String, Integer>) extraParams.get("https_replace_ssl_list");
                            int sslFlag = 1;
                            if (sslList != null && !sslList.isEmpty()) {
                                Integer ssl = sslList.get(host);
                                if (ssl != null) {
                                    sslFlag = ssl;
                                }
                            }
                            if (sslFlag == 1 && originUrl.b().equals("http")) {
                                ImageLoaderLog.debug("OkHttpClientFactory", "replace to https: ", originUrl.toString());
                                urlBuilder.a("https");
                            } else if (sslFlag == 0 && originUrl.b().equals("https")) {
                                ImageLoaderLog.debug("OkHttpClientFactory", "replace to http: ", originUrl.toString());
                                urlBuilder.a("http");
                            }

                            // host替换
                            if (!newHost.equals(originUrl.f())) {    // 不相等表示可替换
                                ImageLoaderLog.debug("OkHttpClientFactory", "replace host: ", originUrl.f(), " to ", newHost);
                                urlBuilder.d(newHost);
                            }

                            // 更新原始请求
                            builder.a(urlBuilder.c());
                        }
                    }
                }


                // 增加qyid为公共参数
                String qyid = (String) extraParams.get("aqyid");
                if (!TextUtils.isEmpty(qyid)) {
                    builder.b("qyid", qyid);
                }

                // 增加网络类型参数
                String netType = (String) extraParams.get("NetType");
                if (!TextUtils.isEmpty(netType)) {
                    builder.b("NetType", netType);
                }

                // 继续请求
                try {
                    return chain.a(builder.d());

                } catch (RuntimeException ex) {
                    throw new IOException(ex);
                }
            }
        });

        SSLSocketFactory socketFactory = imageLoaderConfig.getSslSocketFactory();
        if (socketFactory != null) {
            builder.a(socketFactory);
        }

        client = builder.a();
        return client;
    }

    /**
     * 添加监听
     */
    private static void addEventListeners(final ImageLoaderConfig imageLoaderConfig, w.a_2 builder) {
        EventListenerFactoryGroup eventListenerFactoryGroup = new EventListenerFactoryGroup();
        eventListenerFactoryGroup.addFactory(new p.a_2() {
            @Override
            public p a(e_2 call) {
                return new NetworkEventListener();
            }
        });
        if (imageLoaderConfig.getEventListener() != null) {
            eventListenerFactoryGroup.addFactory(new p.a_2() {
                @Override
                public p a(e_2 call) {
                    return imageLoaderConfig.getEventListener();
                }
            });
        }
        // 设置监听
        builder.a(eventListenerFactoryGroup);
    }

}

/*
 * Holds one lazily created OkHttpClient and a main-thread Handler behind a synchronized singleton.
 * The static methods return fresh request builders, one kind per HTTP method or body type. The
 * client starts with an in-memory cookie jar, 20s connect, write and read timeouts,
 * DynamicTimeoutInterceptor and the platform's default certificate trust. setCertificates,
 * setHostNameVerifier and setDns each build a new client from the current one and replace the
 * field. Only code that calls getOkHttpClient after them sees the change; a client fetched earlier
 * keeps the old settings. cancelRequest cancels the queued and running calls whose request tag
 * equals the given one.
 */
package com.ft.login.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.ft.login.http.builder.GetBuilder;
import com.ft.login.http.builder.GetBusinessRequestBuilder;
import com.ft.login.http.builder.OtherRequestBuilder;
import com.ft.login.http.builder.PostFileBuilder;
import com.ft.login.http.builder.PostFormBuilder;
import com.ft.login.http.builder.PostStringBuilder;
import com.ft.login.http.builder.PostStringBuilderForMoneyBox;
import com.ft.login.http.cookie.CookieJarImpl;
import com.ft.login.http.cookie.store.MemoryCookieStore;
import com.ft.login.http.https.HttpsUtils;
import com.ft.login.http.interceptor.DynamicTimeoutInterceptor;

import com.github.shadowsocks.utils.LogUtil;

import java.io.InputStream;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Dns;
import okhttp3.OkHttpClient;

public class HttpSend {
    private Handler mHandler;
    private OkHttpClient mOkHttpClient;
    private static HttpSend mInstance;

    private HttpSend() {
        if (mOkHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();

            // newBuilder copies the cookie jar, so clients rebuilt by the setters keep the same
            // cookie store.
            builder.cookieJar(new CookieJarImpl(new MemoryCookieStore()));
            builder.connectTimeout(20, TimeUnit.SECONDS);
            builder.writeTimeout(20, TimeUnit.SECONDS);
            builder.readTimeout(20, TimeUnit.SECONDS);
            // Added as an application interceptor, so it sees each call once, before OkHttp's
            // retry and redirect handling.
            builder.addInterceptor(new DynamicTimeoutInterceptor());

            try {
                // 使用系统默认的证书校验
                TrustManagerFactory trustManagerFactory =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trusted CA set.
                trustManagerFactory.init((KeyStore) null);
                // OkHttp takes the X509TrustManager with the socket factory so it can clean
                // certificate chains; the first manager from the default algorithm is used.
                final X509TrustManager trustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, new TrustManager[]{trustManager}, null);

                builder.sslSocketFactory(sslContext.getSocketFactory(), trustManager);
            } catch (Exception e) {
                // If any TLS step throws, the builder keeps OkHttp's own default TLS setup and the
                // client is still built.
                e.printStackTrace();
                LogUtil.e("hcl", "exception===" + e.getMessage());
            }
            mOkHttpClient = builder.build();
        }
        if (mHandler == null) {
            // Bound to the main looper, so anything posted through getHandler runs on the UI
            // thread.
            mHandler = new Handler(Looper.getMainLooper());
        }
    }

    public Handler getHandler() {
        return mHandler;
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    /**
     * 取消指定tag的请求  与http请求的tag对应
     * @param tag
     */
    public void cancelRequest(Object tag) {
        // Both lists are scanned because a call may be waiting in the dispatcher or already in
        // flight; a null tag throws NullPointerException here.
        for (Call call : mOkHttpClient.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
        for (Call call : mOkHttpClient.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) {
                call.cancel();
            }
        }
    }

    /**
     * 单向认证
     *
     * @param certificates
     */
    public void setCertificates(InputStream... certificates) {
        // Only the socket factory changes; timeouts, cookies, interceptor and DNS carry over from
        // the current client.
        OkHttpClient.Builder okHttpClientBuilder = getOkHttpClient().newBuilder();
        mOkHttpClient = okHttpClientBuilder
                .sslSocketFactory(HttpsUtils.getSslSocketFactory(certificates, null, null))
                .build();
    }

    /**
     * 双向认证
     *
     * @param bksFile
     * @param password
     * @param certificates
     */
    public void setCertificates(InputStream[] certificates, InputStream bksFile, String password) {
        OkHttpClient.Builder okHttpClientBuilder = getOkHttpClient().newBuilder();
        // Same rebuild as above, passing the BKS key store and its password so the client can also
        // present its own certificate.
        mOkHttpClient = okHttpClientBuilder
                .sslSocketFactory(HttpsUtils.getSslSocketFactory(certificates, bksFile, password))
                .build();
    }

    /**
     * 设置域名校验器
     *
     * @param verifier
     */
    public void setHostNameVerifier(HostnameVerifier verifier) {
        OkHttpClient.Builder okHttpClientBuilder = getOkHttpClient().newBuilder();
        // Replaces the hostname check for connections made by the new client only.
        mOkHttpClient = okHttpClientBuilder
                .hostnameVerifier(verifier)
                .build();
    }

    /**
     * 设置dns，为null时不变
     * @param dns
     */
    public void setDns(Dns dns){
        if (dns == null){return;}
        // Like the certificate setters, this swaps in a new client; calls already created keep the
        // old resolver.
        mOkHttpClient = mOkHttpClient.newBuilder().dns(dns).build();
    }

    /**
     * Synchronized, so concurrent first calls still create exactly one instance.
     */
    public static synchronized HttpSend getInstance() {
        if (mInstance == null) {
            mInstance = new HttpSend();
        }
        return mInstance;
    }

    /** postStringForMoneyBox请求 */
    public static PostStringBuilderForMoneyBox postStringForMoneyBox(Context mContext) {
        // Each factory call returns a new builder; no builder state is shared between requests.
        return new PostStringBuilderForMoneyBox(mContext);
    }

    /** get请求 */
    public static GetBuilder get(Context mContext) {
        return new GetBuilder(mContext);
    }

    /** businessGet请求 */
    public static GetBusinessRequestBuilder businessGet(Context mContext) {
        return new GetBusinessRequestBuilder(mContext);
    }

    /** post请求 */
    public static PostFormBuilder post(Context mContext) {
        return new PostFormBuilder(mContext);
    }

    /** postString请求 */
    public static PostStringBuilder postString(Context mContext) {
        return new PostStringBuilder(mContext);
    }

    /** postFile请求 */
    public static PostFileBuilder postFile(Context mContext) {
        return new PostFileBuilder(mContext);
    }

    /** 其他请求方式 封装 */
    public static OtherRequestBuilder put(Context mContext) {
        // PUT, HEAD, DELETE and PATCH all use OtherRequestBuilder and differ only in the method
        // set here.
        return new OtherRequestBuilder(mContext).method(HttpConstant.Method.PUT);
    }

    /** 其他请求方式 封装 */
    public static OtherRequestBuilder head(Context mContext) {
        return new OtherRequestBuilder(mContext).method(HttpConstant.Method.HEAD);
    }

    /** 其他请求方式 封装 */
    public static OtherRequestBuilder delete(Context mContext) {
        return new OtherRequestBuilder(mContext).method(HttpConstant.Method.DELETE);
    }

    /** 其他请求方式 封装 */
    public static OtherRequestBuilder patch(Context mContext) {
        return new OtherRequestBuilder(mContext).method(HttpConstant.Method.PATCH);
    }
}

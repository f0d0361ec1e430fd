package com.github.shadowsocks;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.ft.login.R;
import com.ft.login.api.ApiProxy;
import com.ft.login.utils.UdidHelper;
import com.github.shadowsocks.tunnel.LocalSocksRelay;
import com.github.shadowsocks.utils.Constants;
import com.github.shadowsocks.utils.SharedPreferencesUtils;
import com.github.shadowsocks.utils.ToastUtils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class ShadowsocksApplication extends Application {
    public static ShadowsocksApplication app;
    public final Executor mThreadPool = Executors.newCachedThreadPool();

    public static Context getContext() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        // A replacement API domain saved by ReplaceDomainHelper wins over the configured one.
        String domain = SharedPreferencesUtils.getInstance().getPreferenceValue(Constants.ReplaceDomain.apiDomain, "");
        Constants.URL_SERVER_PROXY = TextUtils.isEmpty(domain) ? getString(R.string.api_server) : domain;
        Constants.URL_CGI2 = Constants.URL_SERVER_PROXY + "/api/v2";
        Constants.URL_CGI1 = Constants.URL_CGI2;
        Constants.UUID = UdidHelper.INSTANCE.getUdid();
        ToastUtils.init(this);
        ApiProxy.INSTANCE.init(this);
    }

    /** Called after the service binder died: stops a tunnel it left running so it can start again. */
    public void crashRecovery() {
        LocalSocksRelay.stop();
    }

    /** Nothing is cached across resumes that would need refreshing. */
    public void refreshContainerHolder() {
    }
}

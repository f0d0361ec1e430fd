/*
 * Asks the server for the latest version and turns the reply into callbacks on one registered
 * listener, plus toasts. versionCheck posts the get_version action. The network callback records
 * in mVersionChecked whether the last check succeeded; isVersionChecked exposes that flag and
 * reset clears it. On success, the callback compares the server's six-character top version with
 * the local one. Depending on the mandatory flag and the check type, it then shows a
 * latest-version toast or calls onCheckUpdateSuccess. Set the listener before calling
 * versionCheck, because every branch reads it when the reply arrives.
 */
package com.ft.login.update;

import android.app.Activity;

import com.ft.login.R;
import com.ft.login.bean.VersionData;
import com.ft.login.bean.VersionResponse;
import com.ft.login.http.HttpSend;
import com.ft.login.http.callback.MoneyBoxCallback;
import com.github.shadowsocks.utils.Constants;
import com.github.shadowsocks.utils.LogUtil;
import com.github.shadowsocks.utils.NetWorkUtils;
import com.github.shadowsocks.utils.StringUtils;
import com.github.shadowsocks.utils.ToastUtils;

import okhttp3.Headers;

//版本检测，更新帮助类
public class UpdateHelper {

    /**
     * Activity used as the request context and for strings, toasts and the connectivity check,
     * kept for the helper's lifetime.
     */
    private final Activity mContext;

    //版本检测请求标志
    private boolean mVersionChecked;
    /**
     * Single receiver of results; it may be null, and then results are dropped and only toasts
     * remain.
     */
    private OnCheckUpdateListener mOnCheckUpdateListener;

    public UpdateHelper(Activity activity) {
        mContext = activity;
    }

    public void setOnCheckUpdateListener(OnCheckUpdateListener onCheckUpdateListener) {
        mOnCheckUpdateListener = onCheckUpdateListener;
    }

    public boolean isVersionChecked() {
        return mVersionChecked;
    }

    /**
     * Clears the success flag so isVersionChecked reports false until the next successful reply;
     * it does not cancel a request already in flight.
     */
    public void reset() {
        mVersionChecked = false;
    }

    /**
     * onCheckUpdateFailed covers both transport errors and server-reported failures, while isForce
     * is true only when the server's mandatory flag is 1 and the remote version was not judged
     * older or equal.
     */
    public interface OnCheckUpdateListener {
        public void onCheckUpdateSuccess(boolean isForce);

        public void onCheckUpdateFailed();
    }

    /**
     * type 1 is a check that toasts when already up to date; type 0 reports success(false) at once
     * unless the mandatory flag is 1; any other type gets no toast and only the mandatory-flag
     * callbacks.
     */
    public void versionCheck(final int type) {
        HttpSend.postStringForMoneyBox(mContext)
                .url(Constants.URL_CGI2)
                .action("/get_version")
                .buildRequestCall()
                .execute(new MoneyBoxCallback<VersionResponse>() {
                    @Override
                    public void onError(Exception e) {
                        // Clearing the flag lets the next isVersionChecked caller retry; the
                        // network toast appears only when the device reports no connection.
                        mVersionChecked = false;
                        if (!NetWorkUtils.isConnected(mContext)) {
                            ToastUtils.showShort(mContext.getString(R.string.check_network));
                        }
                        if (mOnCheckUpdateListener != null) {
                            mOnCheckUpdateListener.onCheckUpdateFailed();
                        }
                    }

                    @Override
                    public void onServerHandleFail(int code, String msg, VersionResponse response) {
                        mVersionChecked = false;
                        if (mOnCheckUpdateListener != null) {
                            mOnCheckUpdateListener.onCheckUpdateFailed();
                        }
                    }

                    @Override
                    public void onServerHandleSuccess(VersionResponse response, Headers respHeaders) {
                        mVersionChecked = true;
                        LogUtil.e("hcl", "onServerHandleSuccess==" + response.getData().toString());
                        VersionData data = response.getData();
                        // 1 means a forced update, -1 skips the numeric comparison below, and
                        // other values are treated as optional.
                        int mandatoryUpgrade = data.getMandatory_upgrade();
                        LogUtil.e("hcl", "mandatoryUpgrade==" + mandatoryUpgrade);
                        String topVersion = data.getTop_version();
                        String title = data.getTitle();
                        String attach = data.getAttach();
                        boolean isForce = false;
                        // For a type 0 check whose reply is not mandatory, this is the only
                        // report, because every later branch calls the listener only when the flag
                        // is 1.
                        if (type == 0) {
                            if (mandatoryUpgrade != 1)
                                onCheckUpdateSuccess(isForce);
                        }
                        // Local version in the same six-character layout as topVersion; only the
                        // characters at indexes 1, 3 and 5 take part in the comparison.
                        String currentVersion = "040305";

                        // A quiet check with a mandatory flag but no newer version reports
                        // success(false) here, as it was not reported above.
                        if (currentVersion.equals(topVersion)) {
                            if (type == 1) {
                                ToastUtils.showShort(R.string.latest_version);
                            } else if (mandatoryUpgrade == 1) {
                                onCheckUpdateSuccess(false);
                            }
                            return;
                        }
                        // Both versions are reduced to their odd-index characters and compared as
                        // integers, so local 010203 gives 123 and top 010300 gives 130. Because
                        // 123 > 130 is false, the flow continues to the update path. A non-digit
                        // at those positions makes Integer.valueOf throw NumberFormatException.
                        if (mandatoryUpgrade != -1 && topVersion != null && topVersion.length() == 6) {
                            char[] localVerChars = currentVersion.toCharArray();
                            String localDesc = "";
                            if (localVerChars.length == 6) {
                                localDesc = String.valueOf(localVerChars[1]) + localVerChars[3]
                                        + localVerChars[5];
                            }
                            char[] topVerChars = topVersion.toCharArray();
                            String topDesc = "";
                            if (topVerChars.length == 6) {
                                topDesc = String.valueOf(topVerChars[1]) + topVerChars[3]
                                        + topVerChars[5];
                            }

                            if (localVerChars.length == 6 && topVerChars.length == 6) {
                                // Only a strictly newer local version counts as up to date here;
                                // versions that differ only at even indexes, such as 010203 and
                                // 110203 (both 123), fall through to the update path.
                                if (Integer.valueOf(localDesc) > Integer.valueOf(topDesc)) {
                                    if (type == 1) {
                                        ToastUtils.showShort(R.string.latest_version);
                                    } else if (mandatoryUpgrade == 1) {
                                        onCheckUpdateSuccess(false);
                                    }
                                    return;
                                }
                            }
                        }
                        // Dotted form of the remote version, for example 010203 becomes 1.2.3.
                        String verDesc = "";
                        if (topVersion != null && topVersion.length() == 6) {
                            char[] topVerChars = topVersion.toCharArray();
                            if (topVerChars.length == 6) {
                                verDesc = String.valueOf(topVerChars[1]) + "." + topVerChars[3] + "."
                                        + topVerChars[5];
                            }
                        }
                        // Reached only when the remote version is newer or could not be compared;
                        // a forced update is reported as success(true).
                        isForce = (mandatoryUpgrade == 1);
                        if (isForce) {
                            onCheckUpdateSuccess(isForce);
                        }
                        if (data.getDownload_type() == 2 && !StringUtils.isEmpty(data.getMarket_url())) {
                            LogUtil.e("hcl", "isForce==" + isForce);
                        }
                    }
                });
    }

    /**
     * Guards against a missing listener so callers need not null-check it.
     */
    private void onCheckUpdateSuccess(boolean isForce) {
        if (mOnCheckUpdateListener != null) {
            mOnCheckUpdateListener.onCheckUpdateSuccess(isForce);
        }
    }


}

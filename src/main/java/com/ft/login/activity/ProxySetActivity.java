/*
 * Settings screen that binds VPN switches to VpnPreference: auto-connect, speed test, and a pair
 * of routing-mode switches that are kept opposite to each other. Initial states are read from the
 * preferences before the routing listeners are attached, so opening the screen triggers no
 * reconnect. Changing the routing mode, or coming back from the app picker, calls reconnect, which
 * acts only when the VPN is running. onResume closes the picker's prompt dialog and refreshes the
 * summary of which apps are proxied.
 */
package com.ft.login.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.ft.login.R;
import com.ft.login.activity.helper.NodeManager;
import com.ft.login.base.BaseActivity;
import com.ft.login.view.PromptDialog;
import com.github.shadowsocks.utils.LogUtil;
import com.github.shadowsocks.utils.VpnPreference;
import com.dorvanix.vpnconnection.VpnConnectedManager;

public class ProxySetActivity extends BaseActivity {

    private View chooseAppView;
    private TextView chooseAppSummary;
    /**
     * Prompt shown while the app picker opens; it is set only by the app row click, so onResume
     * can use it as a sign that the picker was visited.
     */
    private Dialog dialog;
    private Switch is_auto;
    private Switch doTest;
    // 判断是否点击选择App
    private boolean isFromApp = false;
    public static boolean flag = false;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_proxy_set;
    }

    @Override
    protected void mOnClick(View v) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitleText(getString(R.string.settings2));
        initView();
    }

    private void initView() {
        is_auto = findViewById(R.id.is_auto);
        doTest = findViewById(R.id.do_test);
        chooseAppView = findViewById(R.id.choose_app);
        chooseAppSummary = findViewById(R.id.choose_app_summary);

        is_auto.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                VpnPreference.INSTANCE.setAutoConnect(isChecked);
            }
        });
        // The listener is already attached here, so this call writes the stored value back if it
        // differs from the layout default; the speed-test switch below is set before its listener
        // and writes nothing.
        is_auto.setChecked(VpnPreference.INSTANCE.getAutoConnect());

        //选择测速
        doTest.setChecked(VpnPreference.INSTANCE.getDoTest());
        doTest.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                VpnPreference.INSTANCE.setDoTest(isChecked);
            }
        });

        Switch intelligentProxy = findViewById(R.id.intelligent_proxy);
        Switch isGlobalProxy = findViewById(R.id.global_proxy);
        // The per-app row is visible only in smart mode, both here and in the global switch's
        // listener.
        if (VpnPreference.INSTANCE.isPreferSmartRoutingMode()) {
            intelligentProxy.setChecked(true);
            isGlobalProxy.setChecked(false);
            chooseAppView.setVisibility(View.VISIBLE);
        } else {
            isGlobalProxy.setChecked(true);
            intelligentProxy.setChecked(false);
            chooseAppView.setVisibility(View.GONE);
        }
        isGlobalProxy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    VpnPreference.INSTANCE.setPreferAllRoutingMode();
                    // Unchecking the smart switch fires its listener, which is where reconnect
                    // happens; that listener's setChecked(true) on this switch does nothing,
                    // because CompoundButton only notifies on a real change, so one toggle gives
                    // one reconnect.
                    intelligentProxy.setChecked(false);
                    chooseAppView.setVisibility(View.GONE);
                } else {
                    intelligentProxy.setChecked(true);
                    chooseAppView.setVisibility(View.VISIBLE);
                }
            }
        });

        intelligentProxy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    VpnPreference.INSTANCE.setPreferSmartRoutingMode();
                    LogUtil.e("智能代理： true");
                    // This fires the global switch's listener, which shows the app row; its
                    // setChecked(true) back on this switch is a no-op since it is already checked.
                    isGlobalProxy.setChecked(false);
                } else {
                    LogUtil.e("智能代理： false");
                    // Checking the global switch runs its listener, which stores the all-routing
                    // mode and hides the app row.
                    isGlobalProxy.setChecked(true);
                }
                // Runs on both branches, so whichever switch the user touched, the changed mode is
                // applied.
                reconnect();
            }
        });

        chooseAppView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tells the next onResume that the user went to the picker, so it reconnects to
                // apply the chosen apps.
                isFromApp = true;
                dialog = new Dialog(ProxySetActivity.this, R.style.edit_AlertDialog_style);
                String msg = getString(R.string.get_app);
                PromptDialog.startDialog(ProxySetActivity.this, dialog, false, msg, false);
                Intent intent = new Intent(ProxySetActivity.this, AppManagerActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Skipped on the first resume after creation, because dialog is still null until the app
        // row is clicked.
        if (dialog != null) {
            if (!isFinishing()) {
                dialog.dismiss();
            }
            if (isFromApp) {
                isFromApp = false;
                reconnect();
            }
        }
        // An empty set means no per-app selection, so the summary reads all apps.
        if (VpnPreference.INSTANCE.getAppProxySet().isEmpty()) {
            chooseAppSummary.setText(R.string.all_app);
        } else {
            chooseAppSummary.setText(R.string.partial_app);
        }
    }

    private void reconnect() {
        // Does nothing when the VPN is not running; otherwise it refreshes the server id through
        // NodeManager before asking the connection manager to reconnect.
        if (VpnConnectedManager.getInstance().isRunning()) {
            NodeManager.INSTANCE.updateServerId();
            VpnConnectedManager.getInstance().reconnect();
        }
    }

}

/*
 * Drives the home screen of a VPN client: it wires the views, loads local config and ad data, then
 * waits for a version check whose result decides whether the main start-up flow runs. That flow
 * initialises configs, the banner, the VPN manager and the user-info request. A successful
 * user-info load fetches the node list, and that fetch starts a one-minute node-refresh poll and
 * may auto-connect. Connecting goes through a VPN permission check, a server connect request and
 * VpnConnectedManager.connect, and state changes come back through a shared ConnectHelper that
 * maps them to UI states. The updateUserInfo and updateConfigs flags, together with NodeManager's
 * node-updated flag, decide when the start dialog is shown, when the share tip runs and whether
 * onResume refreshes.
 */
package com.ft.login.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Process;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ft.login.R;
import com.ft.login.activity.adapter.MenuAdapter;
import com.ft.login.activity.helper.ADManager;
import com.ft.login.activity.helper.BannerManager;
import com.ft.login.activity.helper.ConfigsHelper;
import com.ft.login.activity.helper.ConnectHelper;
import com.ft.login.activity.helper.CouponHelper;
import com.ft.login.activity.helper.DailySignHelper;
import com.ft.login.activity.helper.NodeManager;
import com.ft.login.activity.helper.OnAdListener;
import com.ft.login.activity.helper.UploadHelper;
import com.ft.login.activity.usercenter.StaticItemData;
import com.ft.login.activity.usercenter.SwitchAccountActivity;
import com.ft.login.activity.usercenter.UserCenterActivity;
import com.ft.login.activity.viewholder.NodeLayoutViewHolder;
import com.ft.login.activity.viewholder.VipStateViewHolder;
import com.ft.login.api.ApiProxy;
import com.ft.login.base.BaseActivity;
import com.ft.login.bean.AdPageData;
import com.ft.login.bean.BaseDataResponse;
import com.ft.login.bean.ConnectNodeResponse;
import com.ft.login.bean.GetNoticeData;
import com.ft.login.bean.RefreshNodeData;
import com.ft.login.bean.ServerInfoData;
import com.ft.login.bean.UserInfoBean;
import com.ft.login.dialog.H5HotWebsiteDialog;
import com.ft.login.dialog.coupon.OpenWebsiteDialog;
import com.ft.login.event.InstallEvent;
import com.ft.login.stat.Stat;
import com.ft.login.stat.StatConstant;
import com.ft.login.stat.TimeRecord;
import com.ft.login.update.UpdateHelper;
import com.ft.login.utils.Permissions;
import com.ft.login.utils.UdidHelper;
import com.ft.login.utils.Utils;
import com.ft.login.view.ButtonState;
import com.ft.login.view.LTZStartConnectButton;
import com.ft.login.view.NiceImageView;
import com.ft.login.view.PromptDialog;
import com.ft.login.widget.RoundedLinearLayout;
import com.ft.login.widget.VerticalSwitchButton;
import com.github.shadowsocks.ShadowsocksApplication;
import com.github.shadowsocks.database.Profile;
import com.github.shadowsocks.utils.AppUtil;
import com.github.shadowsocks.utils.LogUtil;
import com.github.shadowsocks.utils.LogUtils;
import com.github.shadowsocks.utils.NetWorkUtils;
import com.github.shadowsocks.utils.SharedPreferencesUtils;
import com.github.shadowsocks.utils.StringUtils;
import com.github.shadowsocks.utils.ToastUtils;
import com.github.shadowsocks.utils.VayLog;
import com.github.shadowsocks.utils.VpnPreference;
import com.google.android.material.snackbar.Snackbar;
import com.dorvanix.event.PayReturnEvent;
import com.dorvanix.vpnconnection.VpnConnectedManager;
import com.youth.banner.Banner;
import com.youth.banner.indicator.CircleIndicator;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

public class Shadowsocks extends BaseActivity implements View.OnClickListener, OnAdListener, MenuAdapter.OnClickAtItemListener{

  private static final String TAG = Shadowsocks.class.getSimpleName();

  /**
   * Request code to connect.
   */
  private static final int REQUEST_CONNECT = 1;

  /**
   * Started in connectNode and ended in statConnect or on a login-required reply; statConnect
   * reports only while a record is started and not yet ended.
   */
  private TimeRecord timeRecord;
  /**
   * Set to true by connectVpn and connectNode and never reset in this class, so autoConnect can
   * start a connection at most once per activity instance.
   */
  private boolean autoConnected = false;//自动点击了连接
  private DrawerLayout drawerLayout;
  private RecyclerView menuRecyclerview;
  private LTZStartConnectButton customFloatButton;
  private VerticalSwitchButton customVerticalSwitchButton;
  private TextView connectStateTextView, mUserCenterBtn;
  private Dialog startDialog;
  private RoundedLinearLayout routeSwitchLayout;
  private BannerManager bannerManager;
  /**
   * True while getDomesticServer is in flight; onChannelConnected checks it so it does not start a
   * second node fetch.
   */
  private boolean isLoadingNode = false;
  private Disposable queryNodeDisposable;
  /**
   * updateUserInfo turns true after the first successful user-info load, and updateConfigs after a
   * config load succeeds, which stops further config requests. vpnAuthorized is set when VPN
   * permission is granted and consumed once by openWebsiteDialog.
   */
  private boolean updateUserInfo = false, updateConfigs = false, vpnAuthorized = false;

  /**
   * Dialogs that payReturn dismisses in one pass; each one removes itself from the list in its own
   * click handler.
   */
  private final List<Dialog> promptDialogs = new ArrayList<>();
  private H5HotWebsiteDialog h5HotWebsiteDialog;

  private VipStateViewHolder vipStateViewHolder;

  /**
   * Shared by every delayed task here; onDestroy removes all of its callbacks, which also ends the
   * repeating welfare animation.
   */
  public Handler handler = new Handler();
  private DailySignHelper dailySignHelper;
  /**
   * showShareTipDialog makes the share-tip check run once per instance. loginFailedLoaded keeps a
   * second login-failed dialog from stacking and is cleared after a button is chosen.
   */
  private boolean showShareTipDialog = false, loginFailedLoaded = false;

  private void initViewById() {
    // After 2 s the app-open is logged only when the VPN is not running, so returning to a
    // connected app is not counted as a launch.
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        if (!vpnIsRunning()) {//重新打开APP记录
          MemberApi.extend_log(Shadowsocks.this, 3, "打开APP");
          Stat.launch(Shadowsocks.this);
        }
      }
    }, 2000);
    customFloatButton = findViewById(R.id.custom_float_button);
    customFloatButton.setOnClickListener(this);
    customVerticalSwitchButton = findViewById(R.id.custom_verticalswitch_button);
    // The switch behaves like the float button: onClickStart chooses stop or connect from the
    // VPN's running state, not from the state passed in.
    customVerticalSwitchButton.setOnChangeListener(new VerticalSwitchButton.OnChangeListener() {
      @Override
      public void onChange(VerticalSwitchButton v, boolean state) {
        onClickStart();
      }
    });
    connectStateTextView = findViewById(R.id.tv_connect_state);
    routeSwitchLayout = findViewById(R.id.route_switch_layout);
    // Node name and congestion state are written through this holder by updateLineDisplay,
    // switchNode and refreshNode.
    nodeLayoutViewHolder = new NodeLayoutViewHolder(routeSwitchLayout);
    vipStateViewHolder = new VipStateViewHolder(findViewById(R.id.main_layout));
    mUserCenterBtn = findViewById(R.id.btn_user_center);
    mUserCenterBtn.setOnClickListener(this);
    mHotWebsiteBtn = findViewById(R.id.hot_website_layout1);
    mHotWebsiteBtn.setOnClickListener(this);
    findViewById(R.id.btn_setmeal).setOnClickListener(this);
    findViewById(R.id.btn_recharge).setOnClickListener(this);
    findViewById(R.id.share_layout).setOnClickListener(this);
    findViewById(R.id.route_switch_layout).setOnClickListener(this);
    findViewById(R.id.home_drawer_toggle).setOnClickListener(this);
    drawerLayout = findViewById(R.id.drawer_layout);
    drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
      @Override
      public void onDrawerSlide(@NonNull View drawerView, float slideOffset) {

      }

      @Override
      public void onDrawerOpened(@NonNull View drawerView) {

      }

      @Override
      public void onDrawerClosed(@NonNull View drawerView) {

      }

      @Override
      public void onDrawerStateChanged(int newState) {

      }
    });
    menuRecyclerview = findViewById(R.id.menu_recyclerview);
    initMenuRecyclerView();
  }

  private void initMenuRecyclerView() {
    // Item clicks come back to onClickAt, which closes the drawer afterwards.
    MenuAdapter menuAdapter = new MenuAdapter(this);
    menuRecyclerview.setLayoutManager(new LinearLayoutManager(this));
    menuRecyclerview.setAdapter(menuAdapter);
    menuAdapter.setOnItemClickListener(this);
  }

  @Override
  protected int getLayoutId() {
    return R.layout.layout_main1;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Registered before any getAd request so ad results can reach showAd; onDestroy removes it.
    ADManager.INSTANCE.addBannerListener(this);
    initViewById();
    ConfigsHelper.INSTANCE.loadLocalConfig();
    UdidHelper.INSTANCE.ensureUdid();
    ADManager.INSTANCE.getAd(this, 1);
    // EventBus throws when the same subscriber registers twice, hence the check.
    if (!EventBus.getDefault().isRegistered(this)) {
      EventBus.getDefault().register(this);
    }
    timeRecord = new TimeRecord();
    loadWelfareAnimation();
    // Needs nodeLayoutViewHolder, so it must run after initViewById.
    updateLineDisplay();
    // Must run before any updateBannerData call, which dereferences defaultImg and bannerLayout;
    // that first call happens in initFunction after the version check.
    initAdvView();
    updateHelper = new UpdateHelper(this);
    // When an update is found, or the manager is already initialised and user info has loaded (a
    // repeat check), only the start dialog is closed; otherwise the full start-up flow runs. A
    // failed check shows the login-failed prompt.
    updateHelper.setOnCheckUpdateListener(new UpdateHelper.OnCheckUpdateListener() {
      @Override
      public void onCheckUpdateSuccess(boolean hasUpdate) {
        if (hasUpdate || (VpnConnectedManager.getInstance().hasInit() && updateUserInfo)) {
          dismissStartDialog();
          return;
        }
        initFunction();
      }

      @Override
      public void onCheckUpdateFailed() {
        alertLoginFailed();
      }
    });
  }

  private void initFunction() {
    updateConfigs();
    ADManager.INSTANCE.loadCacheBannerData();
    updateBannerData(ADManager.INSTANCE.getBannerAdList());
    // The VPN manager is initialised before the user-info request because that request's success
    // handler queries the manager and may stop it.
    initVpnManager();
    updateUserInfo();
  }

  private UpdateHelper updateHelper;

  private void updateConfigs() {
    // Once a load has succeeded, later calls return here; until then each call, including the one
    // from onResume, requests again.
    if (updateConfigs) {
      return;
    }
    ConfigsHelper.INSTANCE.updateConfigs(this, new ConfigsHelper.UpdateConfigListener() {
      @Override
      public void onSuccess() {
        updateConfigs = true;
        updateHotWebsiteEntry();
        // The share tip also needs user info, so whichever of the two loads finishes last actually
        // evaluates it.
        showShareTipDialog();
      }
    });
  }

  private void loadWelfareAnimation() {
    TextView textView = findViewById(R.id.welfare_img);
    // A one-element array holds the counter because the anonymous Runnable can only capture
    // effectively final locals.
    int[] tick = {0};
    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        // Cycle after the first 5 s: ticks 1 and 3 play anim1 and ticks 2 and 4 play anim2, 500 ms
        // apart; tick 5 resets to 0 and waits 5 s. That gives four animations, then a pause.
        if (++tick[0] == 5) {
          tick[0] = 0;
          handler.postDelayed(this, 5000);
          return;
        }
        if (tick[0] == 1 || tick[0] == 3) {
          textView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.home_welfare_anim1));
        } else {
          textView.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim.home_welfare_anim2));
        }
        handler.postDelayed(this, 500);
      }
    }, 5000);
  }

  private void updateVipState() {
    vipStateViewHolder.updateVipState();
    //根据是否是vip，更换用户中心图标
    Drawable userImage = getDrawable(ApiProxy.INSTANCE.isVip() ? R.mipmap.icon_user_vip : R.mipmap.icon_mine);
    mUserCenterBtn.setCompoundDrawablesWithIntrinsicBounds(null, userImage, null, null);
  }

  private View mHotWebsiteBtn;

  private void updateHotWebsiteEntry() {
    String hotUrl = ConfigsHelper.INSTANCE.getHotUrl();
    // The dialog and its URL are set only on the first call; later calls only change the entry's
    // visibility.
    if (h5HotWebsiteDialog == null) {
      h5HotWebsiteDialog = new H5HotWebsiteDialog(this);
      h5HotWebsiteDialog.setUrl(hotUrl);
    }
    mHotWebsiteBtn.setVisibility(
      hotUrl.isEmpty() ? View.GONE : View.VISIBLE
    );
  }

  private NiceImageView defaultImg;//默认广告
  private LinearLayout bannerLayout;//广告布局

  private void updateBannerData(List<AdPageData> bannerData) {
    // BannerManager is created once and reused; an empty list shows the default image instead of
    // the banner.
    if (bannerManager == null) {
      final Banner mBanner = findViewById(R.id.banner);
      final CircleIndicator mIndicator = findViewById(R.id.indicator);
      bannerManager = new BannerManager(mBanner, mIndicator, this);
    }
    if (bannerData.isEmpty()) {
      defaultImg.setVisibility(View.VISIBLE);
      bannerLayout.setVisibility(View.GONE);
    } else {
      defaultImg.setVisibility(View.GONE);
      bannerLayout.setVisibility(View.VISIBLE);
      bannerManager.setBannerData(bannerData);
    }
  }

  private NodeLayoutViewHolder nodeLayoutViewHolder;

  private void updateLineDisplay() {
    Profile profile = NodeManager.INSTANCE.currentProfile();
    // Non-VIP users, or any user with no current profile, see the smart-route label with an empty
    // icon; VIP users see the profile's region and icon.
    if (!ApiProxy.INSTANCE.isVip() || profile == null) {
      nodeLayoutViewHolder.setNodeName(getString(R.string.smart_route), "");
      return;
    }
    nodeLayoutViewHolder.setNodeName(profile.server_region, profile.country_icon);
  }

  private Dialog getStartDialog() {
    // Built once and reused by the show and dismiss helpers.
    if (startDialog == null) {
      startDialog = new Dialog(this, R.style.edit_AlertDialog_style);
      String message = getString(R.string.auto_logining);
      PromptDialog.startDialog(this, startDialog, false, message, false);
    }
    return startDialog;
  }

  private void dismissStartDialog() {
    if (getStartDialog().isShowing()) {
      getStartDialog().dismiss();
    }
  }

  /**
   * Returns whether the dialog was already showing before this call; onResume uses this so only
   * the call that actually opens it starts a version check.
   */
  private boolean showStartDialog() {
    boolean isShowing = getStartDialog().isShowing();
    if (!isShowing) {
      getStartDialog().show();
    }
    return isShowing;
  }

  private DailySignHelper getDailySignHelper() {
    if (dailySignHelper == null) {
      dailySignHelper = new DailySignHelper(
        this, R.id.tag_sign, () -> {
          updateUserInfo();
          return null;
        }
      );
    }
    return dailySignHelper;
  }

  private void uploadCrashFile() {
    new UploadHelper().uploadCrashFile(this);
  }

  /********
   * 更新用户信息
   ********/
  private void updateUserInfo() {
    // The blocking dialog appears only until user info and the node list have both loaded once;
    // later refreshes run without it.
    if (!updateUserInfo || !NodeManager.INSTANCE.getNodeUpdated()) {//如果之前没有登录成功的话加载dialog
      showStartDialog();
    }
    ApiProxy.INSTANCE.getUserInfo(this, new ApiProxy.RequestListener<BaseDataResponse<UserInfoBean>>() {
      @Override
      public void onSuccess(BaseDataResponse<UserInfoBean> bean) {
        // First success only: crash files are uploaded and type-2 ads are requested, which showAd
        // turns into the banner.
        if (!updateUserInfo) {
          uploadCrashFile();
          ADManager.INSTANCE.getAd(Shadowsocks.this, 2);
        }
        updateUserInfo = true;
        getCouponHelper().checkReceiveCoupon();
        getDailySignHelper().manageEntry();
        boolean connect = false;
        if (vpnIsRunning()) {
          // A VIP still on a trial node is stopped and reconnected: connect becomes true, so
          // getDomesticServer calls connectNode once the node list reloads. An expired account is
          // only stopped.
          if (ApiProxy.INSTANCE.isVip() && NodeManager.INSTANCE.isTrialNodeConnected()) {
            showDisconnectingUI();
            VpnConnectedManager.getInstance().stop();
            NodeManager.INSTANCE.setRefreshNode(true);
            connect = true;
          } else if (ApiProxy.INSTANCE.hasExpired()) {
            VpnConnectedManager.getInstance().stop();
            showDisconnectUI();
          }
        }
        getDomesticServer(connect);
        updateVipState();
        showShareTipDialog();
      }

      @Override
      public void onLoginRequired() {
        dismissStartDialog();
        SwitchAccountActivity.launchLogin(Shadowsocks.this);
      }

      @Override
      public void onFailed(int status, String message) {
        alertLoginFailed();
      }
    });
  }

  private void showShareTipDialog() {
    if (showShareTipDialog) {
      return;
    }
    // Both loads must have succeeded; updateConfigs and updateUserInfo each call this on success,
    // so the later of the two gets past this check.
    if (!updateUserInfo || !updateConfigs) {
      return;
    }
    // The flag is set before the checks below, so later calls do nothing even when no dialog is
    // shown.
    showShareTipDialog = true;
    long time = SharedPreferencesUtils.getInstance().getShareTipShowTime();
    long diff = System.currentTimeMillis() - time;
    // Whole days since the tip was last shown, truncated. For example, 7.5 days gives 7 and a VIP
    // sees the tip, while 6.9 days gives 6 and nothing is shown.
    long day = diff / 1000 / 60 / 60 / 24;
    if (ApiProxy.INSTANCE.isVip()) {
      if (day > 6) {
        alertVipShare();
      }
      return;
    }
    // Non-VIP users who can still try get no tip; the rest see the probation dialog at most once
    // per calendar day, and only when a description is configured.
    if (ApiProxy.INSTANCE.canTry()) {
      return;
    }
    String description = ConfigsHelper.INSTANCE.getShareTipDescription();
    if (description.isEmpty()) {
      return;
    }
    if (!DateUtils.isToday(time)) {
      alertProbationExpired(description, 13);
    }
  }

  private void alertLoginFailed() {
    if (loginFailedLoaded) {
      return;
    }
    // When user info and nodes have both loaded before, a later failure leaves the current session
    // alone.
    if (updateUserInfo && NodeManager.INSTANCE.getNodeUpdated()) {
      return;
    }
    dismissStartDialog();
    loginFailedLoaded = true;
    PromptDialog.promptTipDialog(this,
      false,
      getString(R.string.auto_login_failed),
      R.string.out,
      R.string.refresh,
      (dialog, which) -> {
        // Button 0 stops the VPN, moves the task back and kills the process. Button 1 retries user
        // info if the version was already checked, otherwise it reruns the version check behind
        // the start dialog.
        switch (which) {
          case 0:
            stopService();
            moveTaskToBack(true);
            Process.killProcess(Process.myPid());
            System.exit(1);
            break;
          case 1:
            if (updateHelper.isVersionChecked()) {
              updateUserInfo();
            } else {
              showStartDialog();
              updateHelper.versionCheck(0);
            }
        }
        loginFailedLoaded = false;
      });
  }

  private void alertNotVipDialog() {
    PromptDialog.promptBlueTipDialog(this,
      true,
      getString(R.string.experiencing),
      R.string.continue_connecting,
      R.string.purchase_now,
      (dialog, which) -> {
        // Shown to trial users before connecting: continue goes on to connectNode, and purchase
        // opens the plan page with this dialog as the source.
        switch (which) {
          case 0:
            connectNode();
            break;
          case 1:
            openSetMealActivity(StatConstant.From.NOT_VIP_DIALOG);
            break;
        }
      });
  }

  private Dialog probationExpiredDialog = null;

  private void alertProbationExpired(String description, int fromFlag) {
    // One dialog is created and then reused; a call made while it is showing changes nothing, not
    // even the stored show time.
    if (probationExpiredDialog != null && probationExpiredDialog.isShowing()) {
      return;
    }
    // Stamps the show time that showShareTipDialog reads for its day checks.
    SharedPreferencesUtils.getInstance().updateShareTipShowTime();
    if (probationExpiredDialog == null) {
      // The click handler is built on the first call only, so the fromFlag given on that first
      // call is the one used by every later showing.
      probationExpiredDialog = PromptDialog.promptBlueTipDialog(this,
        false,
        description,
        R.string.share,
        R.string.purchase,
        (dialog, which) -> {
          switch (which) {
            case 0://显示分享
              showShare();
              break;
            case 1:
              openSetMealActivity(fromFlag);
              break;
          }
          if (promptDialogs.contains(dialog)) {
            promptDialogs.remove(dialog);
          }
        });
    } else {
      probationExpiredDialog.show();
    }
    promptDialogs.add(probationExpiredDialog);
  }

  private void alertVipShare() {
    // Each call builds a new dialog and stamps the share-tip time, which resets the six-day VIP
    // interval.
    SharedPreferencesUtils.getInstance().updateShareTipShowTime();
    Dialog dialog = PromptDialog.promptTipDialog(this,
      false,
      getString(R.string.vip_share_tip),
      R.string.cancel,
      R.string.share,
      (dialog1, which) -> {
        if (which == 1) {
          showShare();
        }
        if (promptDialogs.contains(dialog1)) {
          promptDialogs.remove(dialog1);
        }
      });
    promptDialogs.add(dialog);
  }

  private void alertTipDialog(String title, String tip) {
    // The dialog removes itself from promptDialogs when any button is pressed.
    Dialog dialog = PromptDialog.promptNoticeDialog(this, title, tip, (tipDialog, which) -> {
      if (promptDialogs.contains(tipDialog)) {
        promptDialogs.remove(tipDialog);
      }
    });
    promptDialogs.add(dialog);
  }

  private void showVIPDialog() {
    PromptDialog.promptVipTipDialog(this, getString(R.string.router_vip_tip), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Only button 1 opens the plan page; other buttons just close the dialog.
        if (which == 1) {
          openSetMealActivity(StatConstant.From.LIST_DIALOG);
        }
      }
    });
  }

  private void showHotWebsiteDialog() {
    // Null until updateHotWebsiteEntry runs after a successful config load, so a click made
    // earlier does nothing.
    if (h5HotWebsiteDialog == null) {
      return;
    }
    if (h5HotWebsiteDialog.isShowing()) {
      return;
    }
    h5HotWebsiteDialog.show();
  }

  private void openWebsiteDialog() {
    // Runs once per granted VPN permission: the flag is consumed even for VIP users, and only
    // non-VIP users see the speed-test site list.
    if (!vpnAuthorized) {
      return;
    } else {
      vpnAuthorized = false;
    }
    if (!ApiProxy.INSTANCE.isVip()) {
      OpenWebsiteDialog dialog = new OpenWebsiteDialog(this);
      dialog.setWebsiteList(ConfigsHelper.INSTANCE.getTestSpeedWebsite());
      dialog.setListener((name, url) -> {
        dialog.dismiss();
        Utils.openAppOrWebsite(this, name, url);
      });
      dialog.show();
    }
  }

  private CouponHelper mCouponHelper = null;

  private CouponHelper getCouponHelper() {
    if (mCouponHelper == null) {
      // Created lazily once; its purchase action opens the plan page with the coupon source flag.
      mCouponHelper = new CouponHelper(this, () -> openSetMealActivity(StatConstant.From.COUPON_DIALOG));
    }
    return mCouponHelper;
  }

  public void initVpnManager() {
    // The protocol type is set before init, and the shared ConnectHelper receives the manager's
    // callbacks.
    VpnConnectedManager.getInstance().setProtocolType(1);
    VpnConnectedManager.getInstance().init(this);
    VpnConnectedManager.getInstance().updateListener(getConnectHelper());
  }

  private boolean vpnIsRunning() {
    return VpnConnectedManager.getInstance().isRunning();
  }

  private void connectVpn() {
    autoConnected = true;
    Profile nodeData = NodeManager.INSTANCE.currentProfile();
    // A missing profile, or one whose default_server is -1, shows a toast and reloads the node
    // list instead of connecting.
    if (nodeData == null || nodeData.default_server == -1) {
      ToastUtils.showShort(getString(R.string.query_failed));
      getDomesticServer();
      return;
    }
    // Non-VIP users with a trial available are prompted first; everyone else goes straight to
    // connectNode.
    if (!ApiProxy.INSTANCE.isVip() && ApiProxy.INSTANCE.canTry()) {
      alertNotVipDialog();
    } else {
      connectNode();
    }
  }

  ConnectHelper connectHelper = null;

  private ConnectHelper getConnectHelper() {
    // A single lazily created instance, shared by initVpnManager and by the state reads in
    // onResume and onChannelConnected.
    if (connectHelper == null) {
      connectHelper = new ConnectHelper(this, new ConnectHelper.OnConnectResult() {
        @Override
        public void onChannelStopped(String error) {
          LogUtils.loge("断开VPN" + StringUtils.getDateString(new Date()));
          showDisconnectUI();
          // An empty error means a normal stop; a non-empty one is shown in a snackbar and also
          // reloads the node list.
          if (!TextUtils.isEmpty(error)) {
            Snackbar.make(findViewById(android.R.id.content), String.format(Locale.ENGLISH, getString(R.string.vpn_error), error), Snackbar.LENGTH_LONG).show();
            getDomesticServer();
            VayLog.e(TAG, "Error to start VPN service: " + error);
          }
        }

        @Override
        public void onChannelConnected() {
          LogUtil.e("vpn connect: initSuccess");
          // Runs when the channel to the VPN manager is ready. The start dialog closes only if
          // nodes have loaded, and a logged-in user (id above 0) with no nodes and no fetch in
          // flight starts one.
          if (NodeManager.INSTANCE.getNodeUpdated()) {
            dismissStartDialog();
          }
          if (ApiProxy.INSTANCE.getUserId() > 0 && !NodeManager.INSTANCE.getNodeUpdated() && !isLoadingNode) {
            getDomesticServer();
          }
          // The UI is synced to the current state before autoConnect, so an already running VPN
          // shows as connected and autoConnect skips it.
          connectionStateChanged(getConnectHelper().getState());
          autoConnect();
        }

        @Override
        public void onConnectionStateChanged(int state) {
          connectionStateChanged(state);
        }

        @Override
        public void onConnectionFailed(String message) {
          showDisconnectUI();
          ToastUtils.showShort(message);
          statConnect(false);
        }
      });
    }
    return connectHelper;
  }

  private void connectionStateChanged(int state) {
    // State codes: 1 connecting, 5 testing, 3 disconnecting, 2 connected, 4 stopped; any other
    // value leaves the UI as it is.
    switch (state) {
      case 1:
        showConnectingUI();
        break;
      case 5:
        showTestingUI();
        break;
      case 3:
        showDisconnectingUI();
        break;
      case 2:
        showConnectedUI();
        // Connected is the point where a fresh permission grant shows the website list and a
        // successful connect is reported.
        openWebsiteDialog();
        statConnect(true);
        break;
      case 4:
        showDisconnectUI();
        break;
    }
  }

  private void showConnectingUI() {
    // Route switching is disabled while connecting, testing or disconnecting. The refresh-node
    // flag is cleared here and set again in showDisconnectUI.
    NodeManager.INSTANCE.setRefreshNode(false);
    routeSwitchLayout.setClickable(false);
    customFloatButton.setButtonState(ButtonState.connecting);
    customVerticalSwitchButton.setConnectState(1);
    connectStateTextView.setText(R.string.vpn_connecting);
  }

  private void showTestingUI() {
    routeSwitchLayout.setClickable(false);
    customFloatButton.setButtonState(ButtonState.connecting);
    customVerticalSwitchButton.setConnectState(1);
    connectStateTextView.setText(R.string.vpn_testing);
  }

  private void showDisconnectingUI() {
    routeSwitchLayout.setClickable(false);
    customFloatButton.setButtonState(ButtonState.connecting);
    customVerticalSwitchButton.setConnectState(1);
    connectStateTextView.setText(R.string.vpn_disconnecting);
  }

  private void showDisconnectUI() {
    NodeManager.INSTANCE.setRefreshNode(true);
    customFloatButton.setButtonState(ButtonState.start);
    customVerticalSwitchButton.setConnectState(0);
    connectStateTextView.setText(R.string.vpn_start);
    routeSwitchLayout.setClickable(true);
  }

  private void showConnectedUI() {
    routeSwitchLayout.setClickable(true);
    customFloatButton.setButtonState(ButtonState.connected);
    customVerticalSwitchButton.setConnectState(2);
    connectStateTextView.setText(R.string.vpn_connected);
  }

  private void getNotifyTips(int type) {
    ApiProxy.INSTANCE.getNotice(this, type, new ApiProxy.RequestListener<BaseDataResponse<List<GetNoticeData>>>() {
      @Override
      public void onSuccess(BaseDataResponse<List<GetNoticeData>> bean) {
        List<GetNoticeData> getNoticeDataList = bean.getData();
        // Only the first notice is shown; an empty title falls back to the default, and an empty
        // body shows nothing. Failures are ignored.
        if (getNoticeDataList != null && getNoticeDataList.size() > 0) {
          GetNoticeData getNoticeData = getNoticeDataList.get(0);
          String title = getNoticeData.getTitle();
          if (TextUtils.isEmpty(title)) {
            title = getString(R.string.notice);
          }
          if (!TextUtils.isEmpty(getNoticeData.getNotice())) {
            String notice = getNoticeData.getNotice();
            alertTipDialog(title, notice);
          }
        }
      }

      @Override
      public void onLoginRequired() {
        SwitchAccountActivity.launchLogin(Shadowsocks.this);
      }

      @Override
      public void onFailed(int status, String message) {

      }
    });
  }

  @Override
  protected void mOnClick(View view) {
    switch (view.getId()) {
      case R.id.custom_float_button:
        onClickStart();
        break;
      case R.id.route_switch_layout://打开线路切换页面
        // Non-VIP users reach the route list only when the config allows it; otherwise they get
        // the VIP prompt.
        if (!ApiProxy.INSTANCE.isVip()
          && !ConfigsHelper.INSTANCE.getRouterListAllowed()) {
          showVIPDialog();
        } else {
          startActivity(new Intent(this, RouteSwitchActivity.class));
        }
        break;
      case R.id.btn_user_center://用户中心
        UserCenterActivity.Companion.launch(this, false);
        break;
      case R.id.btn_recharge://充值中心
        openSetMealActivity(3);
        break;
      case R.id.btn_setmeal://套餐购买
        openSetMealActivity(StatConstant.From.HOME_PAGE_ENTRANCE);
        break;
      case R.id.share_layout:
        showShare();
        break;
      case R.id.hot_website_layout1:
        // Skipped while finishing, so no dialog is shown on a closing window.
        if (!isFinishing()) {
          showHotWebsiteDialog();
          MemberApi.extend_log(this, 9, "网址弹层");//点击热门网站记录
          AppUtil.statisticalEvent(this, String.valueOf(ApiProxy.INSTANCE.getUserId()), "70005");
        }
        break;
      case R.id.home_drawer_toggle://菜单图标
        onClickMenuToggle();
        break;
    }
  }

  private void onClickMenuToggle() {
    // Checks with GravityCompat.START but opens and closes with Gravity.LEFT.
    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
      drawerLayout.closeDrawer(Gravity.LEFT);
    } else {
      drawerLayout.openDrawer(Gravity.LEFT);
    }
  }

  private void onClickStart() {
    // With the VPN stopped and no current profile, a click does nothing.
    if (vpnIsRunning()) {
      VpnConnectedManager.getInstance().stop();
    } else if (NodeManager.INSTANCE.currentProfile() != null) {
      connectVpn();
    }
  }

  private void openSetMealActivity(int pageTag) {
    SetMealActivity.Companion.launch(this, pageTag);
  }

  private void initAdvView() {
    defaultImg = findViewById(R.id.default_img);
    bannerLayout = findViewById(R.id.banner_layout);
  }

  private void statConnect(boolean connected) {
    // The connect result is reported only for a record that is started and not yet ended; code 0
    // means connected and 1 means failed.
    if (timeRecord.hasStart() && !timeRecord.isEnd()) {
      Stat.connect(this,
        NodeManager.INSTANCE.isNodeUserSelected(),
        connected ? 0 : 1,
        timeRecord.end(),
        Utils.ipv4ToInt32(NodeManager.INSTANCE.currentServerIp())
      );
    }
  }

  private void connectNode() {
    autoConnected = true;
    // Checks run in order: network, then VPN permission, then not already running. Without
    // permission the request goes out with REQUEST_CONNECT, and onActivityResult calls this method
    // again after the grant.
    if (!NetWorkUtils.isConnected(this)) {
      ToastUtils.showShort(getString(R.string.check_network));
      return;
    }
    if (!Permissions.hasVpnPermission(this, REQUEST_CONNECT)) {
      return;
    }
    if (vpnIsRunning()) {
      return;
    }
    // The UI switches to connecting and the timer starts before the server request, so failure
    // paths must restore the UI themselves.
    showConnectingUI();
    timeRecord.start();
    ApiProxy.INSTANCE.connectNode(this, NodeManager.INSTANCE.getServerId(), new ApiProxy.RequestListener<BaseDataResponse<ConnectNodeResponse>>() {
      @Override
      public void onSuccess(BaseDataResponse<ConnectNodeResponse> bean) {
        ServerInfoData serverInfoData = bean.getData().getNode_info();
        // The returned node info is recorded when present; the service starts either way.
        if (serverInfoData != null) {
          NodeManager.INSTANCE.connectServer(serverInfoData);
        }
        onServerConnected();
      }

      @Override
      public void onLoginRequired() {
        showDisconnectUI();
        stopService();
        timeRecord.end();
        SwitchAccountActivity.launchLogin(Shadowsocks.this);
      }

      @Override
      public void onFailed(int status, String message) {
        showDisconnectUI();
        // These two status codes show the probation dialog with source 6 and are not reported as
        // failed connects; any other failure is reported and shown as a toast.
        if (status == 200046 || status == 200024) {
          alertProbationExpired(message, 6);
        } else {
          statConnect(false);
          ToastUtils.showShort(message);
        }
      }
    });
  }

  private void onServerConnected() {
    MemberApi.extend_log(this, 7, "连接vpn");//连接vpn成功
    // The route switch is re-enabled and the VIP state and line refreshed before serviceLoad
    // starts the tunnel.
    AppUtil.statisticalEvent(this, "", "70002");
    routeSwitchLayout.setClickable(true);
    updateVipState();
    updateLineDisplay();
    serviceLoad();
  }

  private void getDomesticServer() {
    getDomesticServer(false);
  }

  private void getDomesticServer(boolean connect) {
    // Cleared in every callback through endNodeLoading.
    isLoadingNode = true;
    NodeManager.INSTANCE.updateNodeList(this, new ApiProxy.RequestListener<BaseDataResponse<List<ServerInfoData>>>() {
      @Override
      public void onSuccess(BaseDataResponse<List<ServerInfoData>> listBaseDataResponse) {
        // The line display is refreshed and the poll restarted before either connecting (connect
        // true, from the trial-node case) or trying autoConnect.
        updateLineDisplay();
        startQueryNodeDisposable();
        endNodeLoading();
        if (connect) {
          connectNode();
        } else {
          autoConnect();
        }
      }

      @Override
      public void onFailed(int status, String message) {
        endNodeLoading();
        // A failed refresh after nodes have already loaded is ignored; only a first-load failure
        // shows the login-failed prompt.
        if (!NodeManager.INSTANCE.getNodeUpdated()) {
          alertLoginFailed();
        }
      }

      @Override
      public void onLoginRequired() {
        stopService();
        nodeLayoutViewHolder.setNodeName(getString(R.string.smart_route), "");
        endNodeLoading();
        SwitchAccountActivity.launchSwitch(Shadowsocks.this);
      }
    });
  }

  private void endNodeLoading() {
    // The dialog is dismissed only while the activity is alive and the VPN manager is initialised;
    // isLoadingNode is cleared regardless.
    if (!isFinishing() && !isDestroyed() && VpnConnectedManager.getInstance().hasInit()) {
      dismissStartDialog();
    }
    isLoadingNode = false;
  }

  private void startQueryNodeDisposable() {
    stopQueryNodeDisposable();
    if (queryNodeDisposable == null) {
      // Fires at once, then every 60 000 ms; the timer runs on the io scheduler and delivers on
      // the main thread, where refreshNode is called only once nodes have loaded.
      queryNodeDisposable = Observable.interval(0, 60 * 1000, TimeUnit.MILLISECONDS)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new Consumer<Long>() {
          @Override
          public void accept(Long aLong) throws Exception {
            if (NodeManager.INSTANCE.getNodeUpdated()) {
              refreshNode();
            }
          }
        }, new Consumer<Throwable>() {
          @Override
          public void accept(Throwable throwable) throws Exception {
            throwable.printStackTrace();
          }
        });
    }
  }

  public void stopQueryNodeDisposable() {
    if (queryNodeDisposable != null
      && !queryNodeDisposable.isDisposed()) {
      // The field is nulled so startQueryNodeDisposable's null check lets a new poll start.
      queryNodeDisposable.dispose();
      queryNodeDisposable = null;
    }
  }

  private void refreshNode() {
    // Only VIP users with a selected server (id not -1) poll.
    if (!ApiProxy.INSTANCE.isVip()) {
      return;
    }
    int serverId = NodeManager.INSTANCE.getServerId();
    if (serverId == -1) {
      return;
    }
    ApiProxy.INSTANCE.refreshNode(this, serverId, new ApiProxy.RequestListener<BaseDataResponse<RefreshNodeData>>() {
      @Override
      public void onSuccess(BaseDataResponse<RefreshNodeData> beanBaseDataResponse) {
        RefreshNodeData data = beanBaseDataResponse.getData();
        // The jam flag updates the node state display, and a replacement node from the server is
        // switched to at once.
        if (data != null) {
          setRouteNodeText(data.getJamFlag());
        }
        ServerInfoData node = data != null ? data.getReplace() : null;
        if (node != null) {
          onReplaceNode(node);
        }
      }

      @Override
      public void onFailed(int status, String message) {
        // For status 200002 the VPN is stopped and the message shown; other failures are ignored.
        if (status == 200002) {
          stopService();
          ToastUtils.showShort(message);
        }
      }

      @Override
      public void onLoginRequired() {

      }
    });
  }

  private void onReplaceNode(ServerInfoData serverInfoData) {
    switchNode(serverInfoData);
  }

  private void setRouteNodeText(ServerInfoData mServerInfoData) {
    // A null node leaves the state display unchanged.
    if (mServerInfoData == null) {
      return;
    }
    setRouteNodeText(mServerInfoData.getJam_flag());
  }

  private void setRouteNodeText(int jamFlag) {
    nodeLayoutViewHolder.setNodeState(jamFlag);
  }

  @Override
  protected void onPause() {
    if (bannerManager != null) {
      bannerManager.stopBanner();
    }
    super.onPause();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // While the VPN runs, Back sends the task to the background instead of finishing the activity.
    if (vpnIsRunning() && keyCode == KeyEvent.KEYCODE_BACK) {
      moveTaskToBack(true);
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onResume() {
    super.onResume();
    boolean isDownloadApp = SharedPreferencesUtils.getInstance().getPreferenceValue("isDownload", false);
    LogUtil.e("hcl", "isDownloadApp==" + isDownloadApp);
    // A pending download flag is cleared and the version rechecked.
    if (isDownloadApp) {
      SharedPreferencesUtils.getInstance().setPreferenceValue("isDownload", false);
      updateHelper.versionCheck(0);
    } else {
      LogUtil.e("hcl", "updateHelper.isVersionChecked()==" + updateHelper.isVersionChecked());
      // Before the first version check, the check starts only when this call actually opened the
      // start dialog; either way the rest is skipped, which is what happens on the first resume
      // after onCreate.
      if (!updateHelper.isVersionChecked()) {
        if (!showStartDialog()) {
          updateHelper.versionCheck(0);
        }
        return;
      }
    }
    LogUtil.e("hcl", "updateUserInfo==" + updateUserInfo + "NodeManager.INSTANCE.getNodeUpdated()==" + NodeManager.INSTANCE.getNodeUpdated());
    // The refresh runs only after user info and nodes have loaded; it restarts a stopped poll,
    // syncs the UI state, fetches type-4 notices, reloads user info, resumes the banner and
    // retries configs.
    if (updateUserInfo && NodeManager.INSTANCE.getNodeUpdated()) {//第一次不调用
      ShadowsocksApplication.app.refreshContainerHolder();
      LogUtil.e("hcl", "updateUserInfo==" + updateUserInfo + "NodeManager.INSTANCE.getNodeUpdated()==" + NodeManager.INSTANCE.getNodeUpdated());
      if (queryNodeDisposable == null || queryNodeDisposable.isDisposed()) {
        startQueryNodeDisposable();
      }
      connectionStateChanged(getConnectHelper().getState());
      getNotifyTips(4);
      updateUserInfo();
      if (bannerManager != null) {
        bannerManager.startBanner();
      }
      updateConfigs();
    }
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Stores the new intent so later getIntent calls return it instead of the launch intent.
    setIntent(intent);
  }

  private void autoConnect() {
    // Auto-connect needs the preference on, the manager initialised, the VPN stopped, no earlier
    // connect attempt in this instance, and the node list loaded.
    if (VpnPreference.INSTANCE.getAutoConnect()//自动连接
      && VpnConnectedManager.getInstance().hasInit()
      && !vpnIsRunning()
      && !autoConnected
      && NodeManager.INSTANCE.getNodeUpdated()) {
      connectVpn();
    }
  }

  @Override
  protected void onDestroy() {
    Log.e(TAG, "onDestroy");
    // Dismissed so the dialog's window does not outlive the activity.
    if (startDialog != null) {
      startDialog.dismiss();
    }
    handler.removeCallbacksAndMessages(null);
    // The manager is torn down only when no VPN runs, so an active connection survives the
    // activity closing.
    if (!vpnIsRunning()) {
      VpnConnectedManager.getInstance().destroy();
    }

    if (EventBus.getDefault().isRegistered(Shadowsocks.this)) {
      EventBus.getDefault().unregister(Shadowsocks.this);
    }
    stopQueryNodeDisposable();
    ADManager.INSTANCE.removeBannerListener(this);
    super.onDestroy();
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    LogUtil.d(TAG, "onActivityResult. resultCode = " + resultCode);
    // REQUEST_CONNECT is the VPN permission request made in connectNode.
    if (requestCode == REQUEST_CONNECT) {
      if (resultCode == RESULT_OK) {
        // Marks the grant for openWebsiteDialog, then reruns connectNode after 500 ms now that
        // permission exists.
        this.vpnAuthorized = true;
        handler.postDelayed(() -> connectNode(), 500);
      } else {
        // On denial the UI returns to the start state that connectNode left as connecting.
        routeSwitchLayout.setClickable(true);
        //Failed to load VPN service.
        showDisconnectUI();

        VayLog.e(TAG, "Failed to start VpnService");
      }
    }
  }

  private void stopService() {
    if (vpnIsRunning()) {
      VpnConnectedManager.getInstance().stop();
    }
  }

  private void serviceLoad() {
    // The server id is updated before connect so the tunnel uses the chosen node.
    NodeManager.INSTANCE.updateServerId();
    VpnConnectedManager.getInstance().connect();
  }

  private void showShare() {
    String urlShare = ApiProxy.INSTANCE.getShareUrl();
    // With an empty share URL nothing opens.
    if (!urlShare.isEmpty()) {
      H5Activity.launch(this, getString(R.string.invite_friends), urlShare);
    }
  }

  /**
   * Any ServerInfoData posted on EventBus switches the node on the main thread.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onSwitchNode(ServerInfoData serverInfoData) {
    switchNode(serverInfoData);
  }

  private void switchNode(ServerInfoData serverInfoData) {
    // A running VPN is stopped and restarted with the new server after 1 s; when stopped, only the
    // selection and display change.
    NodeManager.INSTANCE.switchServer(serverInfoData);
    setRouteNodeText(serverInfoData);
    nodeLayoutViewHolder.setNodeName(serverInfoData.getServer_region(), serverInfoData.getCountry_icon());
    ToastUtils.showShort(R.string.route_switch_successfully);
    LogUtil.d(TAG, "onSwitchNode");
    if (vpnIsRunning()) {
      VpnConnectedManager.getInstance().stop();
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          serviceLoad();
        }
      }, 1000);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void payReturn(PayReturnEvent event) {
    // Every tracked prompt and the coupon dialog are closed, then user info reloads and the VIP
    // share prompt appears.
    for (Dialog dialog : promptDialogs) {
      dialog.dismiss();
    }
    promptDialogs.clear();
    if (mCouponHelper != null) {
      mCouponHelper.dismissDialog();
    }
    updateUserInfo();
    alertVipShare();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void getUpdateInstall(InstallEvent event) {
    // An install event reruns the version check.
    updateHelper.versionCheck(0);
  }

  @Override
  public void showAd(int type, @NotNull List<? extends AdPageData> adData) {
    // Only type 2 (the banner) is handled here; other types are ignored.
    switch (type) {
      case 2:
        if (adData.isEmpty()) {
          findViewById(R.id.default_img).setVisibility(View.VISIBLE);
          if (bannerManager != null) {
            bannerManager.stopBanner();
          }
        } else {
          // Auto-loop is turned on before the new data is applied to the banner.
          bannerManager.getMBanner().isAutoLoop(true);
          updateBannerData((List<AdPageData>) adData);
        }
        break;
    }
  }

  @Override
  public void onClickAt(int position, @NotNull StaticItemData itemData) {
    // User center and plan items open their pages; any other item runs a version check with
    // argument 1, and the drawer closes in every case.
    if (itemData.getType() == MenuAdapter.Companion.getUSER_CENTER()) {
      //打开用户中心
      startActivity(new Intent(this, UserCenterActivity.class));
    } else if (itemData.getType() == MenuAdapter.Companion.getPLAN_TO_BUY()) {
      openSetMealActivity(StatConstant.From.HOME_PAGE_ENTRANCE);
    } else {
      updateHelper.versionCheck(1);
    }
    drawerLayout.closeDrawer(Gravity.LEFT);
  }
}

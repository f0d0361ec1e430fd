/*
 * Screen that lists selectable VPN routes in an expandable list grouped by node type.
 * getDomesticServer fetches nodes through NodeManager while the refresh icon spins, and hands the
 * response to setData. setPageData feeds data into init, which sorts nodes into activities,
 * recommended and spare groups and then builds or refreshes the adapter. Tapping a route leaves it
 * as the only checked one; for a VIP user the choice is posted on EventBus and the screen closes,
 * while other users get a prompt that can open SetMealActivity.
 */
package com.ft.login.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;

import com.ft.login.R;
import com.ft.login.activity.adapter.RouteSwitchAdapter;
import com.ft.login.activity.helper.NodeManager;
import com.ft.login.api.ApiProxy;
import com.ft.login.base.BaseNetworkDataActivity;
import com.ft.login.bean.BaseDataResponse;
import com.ft.login.bean.ServerInfoData;
import com.ft.login.bean.SfUserInfoData;
import com.ft.login.view.PromptDialog;
import com.github.shadowsocks.utils.Constants;
import com.github.shadowsocks.utils.StringUtils;
import com.github.shadowsocks.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class RouteSwitchActivity extends BaseNetworkDataActivity<List<ServerInfoData>> {

    private RouteSwitchAdapter myAdapter;
    /**
     * One child list per group, in the same order as groupList, so index g here belongs to group
     * g.
     */
    private List<List<ServerInfoData>> childList;
    /**
     * Header item for each group; the first node of that group serves as its header.
     */
    private List<ServerInfoData> groupList;
    private SfUserInfoData sfUserInfoData;
    /**
     * Staging lists that init refills on every load; their contents are copied into childList.
     */
    private List<ServerInfoData> spareList;
    private List<ServerInfoData> recommendList;
    private List<ServerInfoData> activitiesList;
    private Animation animation;
    /**
     * Refresh icon, kept disabled and animated while a fetch is in flight.
     */
    private View route_refresh_iv;

    private ExpandableListView listView;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_route_switch;
    }

    @Override
    protected void mOnClick(View v) {
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.title_back) {
            finish();
        } else if (id == R.id.iv_right_btn) {
            refreshData();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitleText(getString(R.string.vip_route));
        initParam();
        animation = AnimationUtils.loadAnimation(this, R.anim.loading);
        listView = findViewById(R.id.route_switch_lv);
        route_refresh_iv = findViewById(R.id.iv_right_btn);
        showRightButton();
        updateViewVisibility(View.GONE);

        getDomesticServer();
    }

    private void initParam() {
        // Read once at creation, so later changes to the shared user info do not reach this
        // screen.
        sfUserInfoData = Constants.SF_USER_INFO_DATA;
    }

    private void addData(ServerInfoData groupData, List<ServerInfoData> child) {
        groupList.add(groupData);
        // Copies the nodes so each childList entry is its own list, separate from the staging list
        // that init clears on the next load.
        List<ServerInfoData> childData = new ArrayList<>();
        for (int i = 0; i < child.size(); i++) {
            childData.add(child.get(i));
        }
        childList.add(childData);
    }

    private void showVIPDialog() {
        PromptDialog.promptVipTipDialog(this, getString(R.string.router_vip_tip), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only button index 1 opens SetMealActivity, passing 5; any other button does
                // nothing here.
                if (which == 1) {
                    SetMealActivity.Companion.launch(RouteSwitchActivity.this, 5);
                }
            }
        });
    }

    private void init(List<ServerInfoData> dataList) {

        // Lists are cleared, not replaced, so the groupList and childList objects given to the
        // adapter are the ones refilled below, and notifyDataSetChanged shows the new data.
        if (groupList == null) {
            groupList = new ArrayList<>();
        } else {
            groupList.clear();
        }
        if (childList == null) {
            childList = new ArrayList<>();
        } else {
            childList.clear();
        }
        if (recommendList == null) {
            recommendList = new ArrayList<>();
        } else {
            recommendList.clear();
        }
        if (spareList == null) {
            spareList = new ArrayList<>();
        } else {
            spareList.clear();
        }
        if (activitiesList == null) {
            activitiesList = new ArrayList<>();
        } else {
            activitiesList.clear();
        }

        // For null or empty input the lists are left empty and nothing else runs here, so the
        // adapter is not notified.
        if (dataList != null && dataList.size() > 0) {
            for (int i = 0; i < dataList.size(); i++) {
                // Node types 0, 1 and 3 map to recommended, spare and activities; any other type
                // is dropped.
                if (dataList.get(i).getNode_type() == 0) {
                    //推荐列表
                    dataList.get(i).setGroupName(getString(R.string.vip_route));
                    // Type-0 nodes with server_type 2 still get a group name but are left out of
                    // the list.
                    if (dataList.get(i).getServer_type() != 2) {
                        recommendList.add(dataList.get(i));
                    }
                } else if (dataList.get(i).getNode_type() == 1) {
                    dataList.get(i).setGroupName(getString(R.string.spare));
                    //备用列表
                    spareList.add(dataList.get(i));
                } else if (dataList.get(i).getNode_type() == 3) {
                    // Activity nodes take their title and remark from the user info when these are
                    // present, otherwise from fixed strings; for example, an empty line name falls
                    // back to R.string.activities.
                    if (sfUserInfoData != null && !StringUtils.isEmpty(sfUserInfoData.getT_line_name())) {
                        dataList.get(i).setGroupName(sfUserInfoData.getT_line_name());
                    } else {
                        dataList.get(i).setGroupName(getString(R.string.activities));
                    }
                    if (sfUserInfoData != null && !StringUtils.isEmpty(sfUserInfoData.getT_line_remark())) {
                        dataList.get(i).setRemark(sfUserInfoData.getT_line_remark());
                    } else {
                        dataList.get(i).setRemark(getString(R.string.aemark));
                    }
                    //活动列表
                    activitiesList.add(dataList.get(i));
                }
            }
            // Groups are added in the fixed order activities, recommended, spare, and an empty
            // category adds no group; for example, a load with only spare nodes gives a single
            // group at index 0.
            if (activitiesList.size() != 0) {
                addData(activitiesList.get(0), activitiesList);
            }
            if (recommendList.size() != 0) {
                addData(recommendList.get(0), recommendList);
            }
            if (spareList.size() != 0) {
                addData(spareList.get(0), spareList);
            }

            if (myAdapter == null) {
                myAdapter = new RouteSwitchAdapter(this, groupList, childList);
                listView.setAdapter(myAdapter);
                // No group is expanded yet, so the count equals the number of groups; each one is
                // expanded here, but only when the adapter is first created.
                int groupCount = listView.getCount();
                for (int i = 0; i < groupCount; i++) {
                    listView.expandGroup(i);
                }

                // 去掉自带效果
                listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    @Override
                    public boolean onGroupClick(ExpandableListView expandableListView, View view, int groupPosition, long id) {
                        // Returning true consumes the header tap, so groups cannot collapse; once
                        // spare nodes exist, the default expand and collapse toggle is allowed.
                        if (spareList.size() == 0) {//去掉自带效果
                            return true;
                        } else {
                            return false;
                        }
                    }
                });
                listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView expandableListView, View view, int groupPosition,
                                                int childPosition, long id) {
                        ServerInfoData data = childList.get(groupPosition).get(childPosition);
                        // Clears every node's flag first, so only one route is checked at a time.
                        clearServerInfoDataChecked();
                        childList.get(groupPosition).get(childPosition).isChecked = true;
                        myAdapter.notifyDataSetChanged();
                        if (ApiProxy.INSTANCE.isVip()) {
                            // Disabling the list before finish stops a second tap from posting
                            // another selection.
                            listView.setClickable(false);
                            listView.setEnabled(false);
                            EventBus.getDefault().post(data);
                            finish();
                        } else {
                            showVIPDialog();
                        }
                        // Returns false, so the click is not reported as handled.
                        return false;
                    }
                });
            } else {
                // Later loads reuse the adapter, and groups that first appear on a later load are
                // not expanded here.
                myAdapter.notifyDataSetChanged();
            }

            if (route_refresh_iv != null) {
                route_refresh_iv.setEnabled(true);
                route_refresh_iv.clearAnimation();
            }

        }

    }

    /**
     * 清除所有线路的选中状态
     */
    private void clearServerInfoDataChecked() {
        for (int i = 0; i < childList.size(); i++) {
            for (int j = 0; j < childList.get(i).size(); j++) {
                childList.get(i).get(j).isChecked = false;
            }
        }
    }

    private void getDomesticServer() {
        // The spin and the disabled state last until one of the three callbacks clears them.
        route_refresh_iv.startAnimation(animation);
        route_refresh_iv.setEnabled(false);
        NodeManager.INSTANCE.updateNodeList(this, new ApiProxy.RequestListener<BaseDataResponse<List<ServerInfoData>>>() {
            @Override
            public void onSuccess(BaseDataResponse<List<ServerInfoData>> response) {
                route_refresh_iv.clearAnimation();
                route_refresh_iv.setEnabled(true);
                setData(response.getData());
            }

            @Override
            public void onLoginRequired() {
                route_refresh_iv.clearAnimation();
                route_refresh_iv.setEnabled(true);
                onLoginStateError();
            }

            @Override
            public void onFailed(int errCode, String message) {
                // A failure passes null on, then shows the server message as a toast.
                setData(null);
                route_refresh_iv.clearAnimation();
                route_refresh_iv.setEnabled(true);
                ToastUtils.showShort(message);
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
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void setPageData(List<ServerInfoData> data) {
        init(data);
    }

    @Override
    public void updateViewVisibility(int visibility) {
        listView.setVisibility(visibility);
    }

    @Override
    public void refreshData() {
        super.refreshData();
        // The base refresh runs first, then the node list is fetched again.
        getDomesticServer();
    }

}

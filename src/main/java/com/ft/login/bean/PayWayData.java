/*
 * Builds the display data for one payment channel from its type string. getDataByType maps each
 * known key to a list icon, a result-screen icon and a name string resource, and returns null for
 * any other key. After that, the only state that changes is the selection flag, through setSelect.
 */
package com.ft.login.bean;

import com.ft.login.R;

/**
 * 支付渠道数据
 */
public class PayWayData {
    private static final String ALI_PAY = "alipay";
    private static final String WX_PAY = "wxpay";
    private static final String JD_PAY = "jdpay";
    private static final String YL_PAY = "ylpay";
    private static final String GOOGLE_PAY = "googlepay";
    private String type;
    private int icon;
    private int nameId;
    /**
     * Starts false and changes only through setSelect.
     */
    private boolean isSelect;
    private int payResultIcon;

    /**
     * A switch on a String calls its hashCode, so a null type throws NullPointerException. An
     * unknown type discards the new object and returns null, so callers must check the result.
     * Example: "jdpay" gives jd_icon_small, jd_icon and jd_pay.
     */
    public static PayWayData getDataByType(String type) {
        PayWayData payWayData = new PayWayData();
        payWayData.type = type;
        switch (type) {
            case ALI_PAY:
                payWayData.icon = R.mipmap.zfb_icon;
                payWayData.payResultIcon = R.drawable.zhifubao_pay;
                payWayData.nameId = R.string.ali_pay;
                break;
            case WX_PAY:
                payWayData.icon = R.mipmap.wx_icon;
                payWayData.payResultIcon = R.drawable.weixin_pay;
                payWayData.nameId = R.string.wx_pay;
                break;
            case JD_PAY:
                payWayData.icon = R.mipmap.jd_icon_small;
                payWayData.payResultIcon = R.mipmap.jd_icon;
                payWayData.nameId = R.string.jd_pay;
                break;
            case YL_PAY:
                payWayData.icon = R.mipmap.yl_icon_small;
                payWayData.payResultIcon = R.mipmap.yl_icon;
                payWayData.nameId = R.string.yl_pay;
                break;
            case GOOGLE_PAY:
                payWayData.icon = R.mipmap.guge;
                payWayData.payResultIcon = R.mipmap.guge2;
                payWayData.nameId = R.string.google_pay;
                break;
            default:
                payWayData = null;
                break;
        }
        return payWayData;
    }

    public String getType() {
        return type;
    }

    public int getIcon() {
        return icon;
    }

    public int getNameId() {
        return nameId;
    }

    public int getPayResultIcon() {
        return payResultIcon;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    @Override
    public String toString() {
        // nameId prints as the numeric resource id, not as text, and payResultIcon does not appear
        // in the output.
        return "ChannelData{" +
                "type='" + type + '\'' +
                ", icon=" + icon +
                ", name='" + nameId + '\'' +
                ", isSelect=" + isSelect +
                '}';
    }
}

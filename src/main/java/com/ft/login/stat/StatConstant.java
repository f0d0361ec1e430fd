/*
 * Integer codes for statistics reporting, grouped into nested classes: event types, pages, action
 * sources, invite-code entry types, automatic or manual actions, results, and payment methods. The
 * classes hold only constants, so a reported value has meaning only through the matching code on
 * the receiving side.
 */
package com.ft.login.stat;

/**
 * <p>
 * 上报数据类型 点击:1001,PV:1002,启动:1003,激活:1004,注册:1005,连接:1006,支付:1007,支付成功:1008
 * </p>
 **/
public class StatConstant {

    /**
     * Event type codes run from 1001 to 1008, one for each kind listed in the class comment.
     */
    public static class Biz {
        public static final int CLICK = 1001;
        public static final int PV = 1002;
        public static final int LAUNCH = 1003;
        public static final int ACTIVE = 1004;
        public static final int REGISTER = 1005;
        public static final int CONNECT = 1006;
        public static final int PAY = 1007;
        public static final int PAY_SUCCESS = 1008;
    }

    /**
     * Page codes; 101 is not defined in this class.
     */
    public static class Page {
        public static final int HOME = 100;
        public static final int SET_MEAL = 102;
        public static final int TTB = 103;
        public static final int PAY = 104;
        public static final int INVITE = 105;
    }



    /**
     * 行为来源
     * <p>
     * 1、侧边栏v，2、vip入口，3、到期提示，4、banner，5、列表弹窗，6、连接对话框，7、优惠券弹窗，8、用户中心充值，9、用户中心续费
     */
    public static class From {
        public static final int SIDE_BAR = 1;
        /**
         * VIP_SET shares code 1 with SIDE_BAR, so the two sources send the same value;
         * UNFINISHED_ORDER likewise shares 2 with VIP_ENTRANCE.
         */
        public static final int VIP_SET = SIDE_BAR;

        public static final int VIP_ENTRANCE = 2;
        public static final int UNFINISHED_ORDER = VIP_ENTRANCE;

        public static final int EXPIRE_TIP = 3;

        public static final int BANNER = 4;

        public static final int LIST_DIALOG = 5;

        public static final int CONNECT_DIALOG = 6;

        public static final int COUPON_DIALOG = 7;

        public static final int USER_CENTER_RECHARGE = 8;

        public static final int USER_CENTER_RENEW = 9;

        /**
         * Codes 10 to 13 go beyond the nine sources described in this class's comment.
         */
        public static final int HOME_PAGE_ENTRANCE = 10;

        public static final int ORDER_LIST = 11;

        public static final int NOT_VIP_DIALOG = 12;

        public static final int VIP_EXPIRED_LAUNCH_DIALOG = 13;
    }

    /**
     * 激活，注册，连接对话框 type
     * <p>
     * 0、无，1、自动，2、手动输入，3、手动修改
     */
    public static class InviteCodeType {
        /**
         * NONE (0) is for reports where no invite code was involved.
         */
        public static final int NONE = 0;
        public static final int AUTO = 1;
        public static final int MANUAL = 2;
        public static final int MANUAL_MODIFY = 3;
    }


    /**
     * 备注：包含手动和自动补报  0：自动，1：手动
     **/
    public static class ActionType {
        /**
         * Here AUTO is 0, while in InviteCodeType AUTO is 1, so the two sets of codes are not
         * interchangeable.
         */
        public static final int AUTO = 0;
        public static final int MANUAL = 1;
    }


    /**
     * 激活、注册、连接结果
     * <p>
     * 0：成功，1、失败，2、网络异常
     */
    public static class Result {
        public static final int SUCCESS = 0;
        public static final int FAILED = 1;
        public static final int NETWORK_ERROR = 2;
    }


    /**
     * 支付方式
     * <p>
     * 0：未知方式， 1：支付宝，2：微信，3：银联，4：京东，6：google，8：qq
     */
    public static class PayWay {
        public static final int UNKNOWN = 0;

        public static final int ALIPAY = 1;

        public static final int WXPAY = 2;

        public static final int YLPAY = 3;

        public static final int JDPAY = 4;

        /**
         * The payment codes skip 5 and 7.
         */
        public static final int GOOGLEPAY = 6;

        public static final int QQPAY = 8;
    }
}

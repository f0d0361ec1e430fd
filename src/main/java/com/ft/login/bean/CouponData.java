/*
 * Holds one discount coupon as a serializable record. It keeps money values in cents as strings, a
 * state code, a validity window, a list of per-channel amounts and a flag for whether the user
 * picked it. Values go in through setters and come back unchanged, except in getAmountValue, which
 * turns the cent string into a float.
 */
package com.ft.login.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 折扣卷对象
 */
public class CouponData implements Serializable {
    private static final long serialVersionUID = 8289169958434959333L;
    private String amount;          //	string	金额，单位分
    /**
     * Public and without an accessor, so it stays null unless code assigns it directly.
     */
    public List<AmountArray> amount_array;
    private String floor_pay_amount;//	integer	最低使用金额,单位分
    private Integer state = 1;      //	integer	1-未使用,2-已使用,3-已过期
    private String beg_expired_at;  //	string	开始时间
    private String end_expired_at;  //	string	过期时间
    private boolean is_use = false; //是否被选中使用
    private String type = "wx";     //支付类型
    /**
     * Public, and also reachable through setId and getId; it is 0 until set.
     */
    public int id = 0;

    /**
     * One entry of amount_array, pairing an int amount with an out_channel string.
     */
    public static class AmountArray implements Serializable {
        public String out_channel;
        public int amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setFloor_pay_amount(String floor_pay_amount) {
        this.floor_pay_amount = floor_pay_amount;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setBeg_expired_at(String beg_expired_at) {
        this.beg_expired_at = beg_expired_at;
    }

    public void setEnd_expired_at(String end_expired_at) {
        this.end_expired_at = end_expired_at;
    }

    public void setIs_use(boolean is_use) {
        this.is_use = is_use;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public boolean isIs_use() {
        return is_use;
    }

    public String getAmount() {
        return amount;
    }

    /**
     * Parses the cent string and divides by 100 as a float, so "1250" gives 12.5. A null or
     * non-numeric amount throws NumberFormatException.
     */
    public Float getAmountValue() {
        return Integer.valueOf(amount) / 100f;
    }

    public String getFloor_pay_amount() {
        return floor_pay_amount;
    }

    public Integer getState() {
        return state;
    }

    public String getBeg_expired_at() {
        return beg_expired_at;
    }

    public String getEnd_expired_at() {
        return end_expired_at;
    }
}

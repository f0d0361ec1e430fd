/*
 * Describes one purchasable plan as a serializable record: identity, a type code, flow and
 * duration amounts, local and US prices with their discounted variants, promotion settings and a
 * UI selection state. getFinalPrice and getGoogleFinalPrice pick the normal or the discounted
 * price according to sale_type. getPriceUnit turns duration and duration_unit into a localized
 * period label, using the Context's string resources.
 */
package com.ft.login.bean;

import android.content.Context;

import com.ft.login.R;

import java.io.Serializable;

/*套装数据*/
public class SetMealData implements Serializable {
    private static final long serialVersionUID = -7548511059297828661L;
    private String id = ""; //	string	套餐id
    /**
     * Defaults to "2", so a plan built with the no-argument constructor counts as duration-based
     * until setType is called.
     */
    private String type = "2"; //	string	类型(type字段1-traffic 按照流量计算，2-duration 按照时长计算，3-vip 会员)
    private String flow = ""; //	string	单位是MB
    /**
     * getPriceUnit parses this as an integer, so it must hold digits; the default "1" gives the
     * one-month label.
     */
    private String duration = "1"; //	string	时长
    private String price = "0"; //	string	套餐金额,单位是分
    private String sale_price = "0"; ///	string	半价金额,单位是分 当sale_type类型是1的时候价格是price当sale_type类型是2的时候价格是sale_price
    private Integer sale_type = 1; //	integer	促销类型(1-正常,2-半价)
    /**
     * A plain string code read and written only through its accessors; nothing in this class
     * checks the value.
     */
    private String selectType = "";// 选中状态 空为未选择0 1是现金支付 2是优惠卷兑换

    private String remark = "";//描述
    private String product_id = "";//谷歌支付id
    private String us_price = "0";//美元价格
    private String us_sale_price = "00";//美元折扣价格
    /**
     * Null until setState is called, unlike the other Integer fields, which start with values.
     */
    private Integer state;//状态
    private String created_at;//创建时间
    private String updated_at;//更新时间
    private Integer promote_type = 1; //	integer	推广用户类型(0-正常,1-免费,2-白名单)
    private boolean select = false; // 是否被选中
    private Integer promote_duration = 0;//	integer	推广时长 天
    private int discount_type = 1;//	integer	推广类型(1-正常价格,2-直降金3-直降折扣)
    /**
     * This class has no setter for it, so it holds 1 unless something outside assigns it, and a
     * value of 1 sends getPriceUnit down its month branch.
     */
    private Integer duration_unit = 1;//	integer	时长单位


    public void setSale_price(String sale_price) {
        this.sale_price = sale_price;
    }

    public void setSale_type(Integer sale_type) {
        this.sale_type = sale_type;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    public void setPromote_type(Integer promote_type) {
        this.promote_type = promote_type;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public void setPromote_duration(Integer promote_duration) {
        this.promote_duration = promote_duration;
    }

    public void setDiscount_type(int discount_type) {
        this.discount_type = discount_type;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * setProductId and setProduct_id both write the same field, and getProductId and getProduct_id
     * both read it.
     */
    public void setProductId(String product_id) {
        this.product_id = product_id;
    }

    public void setProduct_id(String product_id) {
        this.product_id = product_id;
    }

    public void setUs_price(String us_price) {
        this.us_price = us_price;
    }

    public void setUs_sale_price(String us_sale_price) {
        this.us_sale_price = us_sale_price;
    }

    public void setSelectType(String selectType) {
        this.selectType = selectType;
    }

    public String getSelectType() {
        return selectType;
    }

    public String getProduct_id() {
        return product_id;
    }

    public String getUs_price() {
        return us_price;
    }

    public String getUs_sale_price() {
        return us_sale_price;
    }


    public String getProductId() {
        return product_id;
    }

    public int getDiscount_type() {
        return discount_type;
    }

    public String getRemark() {
        return remark;
    }

    public Integer getPromote_duration() {
        return promote_duration;
    }

    public boolean isSelect() {
        return select;
    }

    public Integer getPromote_type() {
        return promote_type;
    }


    public SetMealData() {

    }

    /**
     * Leaves the US prices, remark, product id, state, timestamps, promotion duration, discount
     * type and duration unit at their defaults.
     */
    public SetMealData(String id, String type, String flow, String duration, String price, String sale_price, Integer sale_type, Integer promote_type) {
        this.id = id;
        this.type = type;
        this.flow = flow;
        this.duration = duration;
        this.price = price;
        this.sale_price = sale_price;
        this.sale_type = sale_type;
        this.promote_type = promote_type;
    }

    /**
     * Works like the eight-argument constructor and also sets the initial select flag.
     */
    public SetMealData(String id, String type, String flow, String duration, String price, String sale_price, Integer sale_type, Integer promote_type, boolean select) {
        this.id = id;
        this.type = type;
        this.flow = flow;
        this.duration = duration;
        this.price = price;
        this.sale_price = sale_price;
        this.sale_type = sale_type;
        this.promote_type = promote_type;
        this.select = select;
    }

    public String getSale_price() {
        return sale_price;
    }

    public Integer getSale_type() {
        return sale_type;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getFlow() {
        return flow;
    }

    public String getDuration() {
        return duration;
    }

    public String getPrice() {
        return price;
    }

    public Integer getState() {
        return state;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    /**
     * Unboxes sale_type, so a null throws NullPointerException. A value of exactly 1 returns
     * price, and any other value returns sale_price. Example: price "3000", sale_price "1500" and
     * sale_type 2 give "1500". The result is returned as the cent string, with no parsing.
     */
    public String getFinalPrice() {
        String finalPrice;
        if (sale_type == 1) {
            //不开启折扣
            finalPrice = price;
        } else {
            //开启折扣
            finalPrice = sale_price;
        }
        return finalPrice;
    }

    /**
     * Makes the same choice as getFinalPrice, but between us_price and us_sale_price.
     */
    public String getGoogleFinalPrice() {
        String finalPrice;
        if (sale_type == 1) {
            //不开启折扣
            finalPrice = us_price;
        } else {
            //开启折扣
            finalPrice = us_sale_price;
        }
        return finalPrice;
    }

    public int getDurationUnit() {
        return duration_unit;
    }

    /**
     * Parses duration each time it is used, so a non-numeric value throws NumberFormatException.
     * Every integer lands in one branch, so the empty starting value is always replaced. With unit
     * 1: "1" gives the month text, "6" gives "6" plus individual_month, "12" gives year, "24"
     * gives "2" plus years, and "18" gives "18" plus individual_month. With any other unit: "1"
     * gives day and "7" gives "7" plus days.
     */
    public String getPriceUnit(Context context) {
        String unit = "";
        if (getDurationUnit() == 1) {
            if ((Integer.parseInt(duration) == 1)) {
                unit = context.getResources().getString(R.string.month);
            } else if (Integer.parseInt(duration) < 12) {
                // Zero and negative counts also land here, so "0" gives "0" plus individual_month.
                unit = duration + context.getResources().getString(R.string.individual_month);
            } else if (Integer.parseInt(duration) >= 12) {
                // Only whole-year counts switch to year labels; any remainder keeps the count in
                // months.
                if ((Integer.parseInt(duration) % 12) == 0) {
                    if ((Integer.parseInt(duration) / 12) == 1) {
                        unit = context.getResources().getString(R.string.year);
                    } else {
                        unit = Integer.parseInt(duration) / 12 + context.getResources().getString(R.string.years);
                    }
                } else {
                    unit = duration + context.getResources().getString(R.string.individual_month);
                }
            }
        } else {
            if (Integer.parseInt(duration) == 1) {
                unit = context.getResources().getString(R.string.day);
            } else {
                unit = duration + context.getResources().getString(R.string.days);
            }
        }
        return unit;
    }

}

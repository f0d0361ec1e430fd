package com.ft.login.bean;

import java.io.Serializable;

/**
 * 通知信息
 */
public class GetNoticeData implements Serializable {
    private static final long serialVersionUID = 1558561445987218098L;
    private String title; //	否	string	通知名称
    private String landing_name; //	否	string	按钮名称
    private String jump_url; //	否	string	连接地址
    /**
     * Nullable Integer, so unboxing an unset platform throws.
     */
    private Integer platform; //	否	int	订阅平台(1-ios,2-android,3-macos,4-windows)
    private String app_name; //	否	string	app名称
    private String notice; //	否	string	内容
    private String attach;

    public void setPlatform(Integer platform) {
        this.platform = platform;
    }

    public void setApp_name(String app_name) {
        this.app_name = app_name;
    }

    public void setNotice(String notice) {
        this.notice = notice;
    }

    public void setAttach(String attach) {
        this.attach = attach;
    }

    public void setJump_url(String jump_url) {
        this.jump_url = jump_url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setLanding_name(String landing_name) {
        this.landing_name = landing_name;
    }

    public String getTitle() {
        return title;
    }

    public String getLanding_name() {
        return landing_name;
    }

    public String getJump_url() {
        return jump_url;
    }

    public Integer getPlatform() {
        return platform;
    }

    public String getApp_name() {
        return app_name;
    }

    public String getNotice() {
        // The pattern is two backslash characters followed by n or t. A single backslash-n is left
        // as it is. The result is written back to the field; a notice that was never set stays null.
        if (notice == null) {
            return null;
        }
        notice = notice.replace("\\\\n", "\n");
        notice = notice.replace("\\\\t", "\t");
        return notice;
    }

    public String getAttach() {
        return attach;
    }

}

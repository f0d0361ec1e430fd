/*
 * Carries one server node as a serializable record with two groups of connection fields. One is
 * the server_* group with its encryption, protocol and confuse values; the other runs from address
 * and port through obfs. Beside them sit flags for direct-IP use, line quality, crowding and
 * default selection, plus a delay and a connection state. Instances come from the argument
 * constructors, or from the no-argument one followed by setters. Nothing here links the two
 * groups, so callers choose which one to read.
 */
package com.ft.login.bean;

import java.io.Serializable;

/**
 * 服务器信息
 */
public class ServerInfoData implements Serializable {
    private static final long serialVersionUID = -4355211565891955632L;
    private Integer id; //	否	integer	用户所属套餐每个节点对应的id
    private Integer server_id; //	integer	节点id
    private Integer server_type; //	integer	线路类型，具体定义为1-ss，2-ssr,3-v2ray
    private String server_name; //	string	节点名称
    private String server_region; //	string	节点所在国家城市拼接
    private String server_ip;//	string	节点ip
    private String server_port;//	string	节点port
    private String server_pwd; //	string	节点密码
    private String encryption; //	string	加密方式
    private String protocol; //	string	协议类型
    private String protocol_param; //	string	协议附加字段
    private String confuse; //	string	节点混淆
    private String confuse_param; //	string	混淆附加字段

    /**
     * Boxed with a default of 0, so reads give 0 rather than null unless setConnect_ip(null) is
     * called. The same holds for smooth_flag and default_server.
     */
    private Integer connect_ip = 0; //	是否使用IP直连连接 0不用 1使用
    private Integer smooth_flag = 0; //	integer	是否优质线路 1优质线路 0普通线路

    /**
     * Has no default, so it is null until set; unboxing it into an int would throw
     * NullPointerException.
     */
    private Integer node_class; //	V2ray节点等级
    private Integer default_server = 0; //	integer	默认线路 1选中 0 不选中
    private Long delay; //	否	int	延时
    private Integer node_type; //	否	int	节点类型
    /**
     * A primitive int, so unlike the Integer flags it can never be null.
     */
    private int jam_flag = 0;//是否拥挤节点 1是、 0 否

    /**
     * Both strings start empty rather than null, so callers can use them without a null check
     * unless a setter stores null.
     */
    private String attach = ""; //	否	string	备注
    private String country_icon = "";//	否	string	国家图标
    /**
     * Public and without an accessor; callers read and toggle it directly.
     */
    public boolean isChecked = false; //	是否选中


    /**
     * Kept apart from server_ip and server_port; no method here copies values between the two
     * groups.
     */
    private String address;//ip
    private String port;//port
    private String users_id;//user_id
    private String user_alterId;//aid
    private String user_security;//security
    private String user_network;//net
    private String user_header_type;//type
    /**
     * Has no default, so it is null until setState is called. Comparing it with an int first
     * unboxes it, which throws NullPointerException while it is null.
     */
    private Integer state;//	integer	连接状态, 0未连接, 1, 连接中, 2以连接
    private String user_email; //	否	string 用户的邮箱
    private String obfs; //	string	混淆
    private String obfs_param; //	string	混淆附加字段
    /**
     * Starts empty, as attach does, so reads return "" until a setter runs.
     */
    private String groupName = "";//分组名称
    private String remark = "";//客户端交互属性 备注

    /**
     * The int arguments are boxed into the Integer fields. node_type, server_type and every
     * connection string stay null, while the flag fields keep their declared defaults.
     */
    public ServerInfoData(int id, int server_id, String server_region, Long delay) {
        this.id = id;
        this.server_id = server_id;
        this.server_region = server_region;
        this.delay = delay;

    }

    /**
     * Works like the four-argument constructor but also sets node_type, so getNode_type returns a
     * value instead of null.
     */
    public ServerInfoData(int id, int server_id, String server_region, Long delay, int node_type) {
        this.id = id;
        this.server_id = server_id;
        this.server_region = server_region;
        this.delay = delay;
        this.node_type = node_type;
    }

    /**
     * Leaves every field at its declared default, so values arrive only through the setters.
     */
    public ServerInfoData() {
    }

    public void setServer_id(Integer server_id) {
        this.server_id = server_id;
    }

    public void setServer_type(Integer server_type) {
        this.server_type = server_type;
    }

    public void setServer_name(String server_name) {
        this.server_name = server_name;
    }

    public void setServer_region(String server_region) {
        this.server_region = server_region;
    }

    public void setServer_ip(String server_ip) {
        this.server_ip = server_ip;
    }

    public void setServer_port(String server_port) {
        this.server_port = server_port;
    }

    public void setServer_pwd(String server_pwd) {
        this.server_pwd = server_pwd;
    }

    public void setEncryption(String encryption) {
        this.encryption = encryption;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public void setProtocol_param(String protocol_param) {
        this.protocol_param = protocol_param;
    }

    public void setConfuse(String confuse) {
        this.confuse = confuse;
    }

    public void setConfuse_param(String confuse_param) {
        this.confuse_param = confuse_param;
    }

    public void setNode_class(Integer node_class) {
        this.node_class = node_class;
    }

    public void setDefault_server(Integer default_server) {
        this.default_server = default_server;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setDelay(Long delay) {
        this.delay = delay;
    }

    public void setNode_type(Integer node_type) {
        this.node_type = node_type;
    }

    public void setConnect_ip(Integer connect_ip) {
        this.connect_ip = connect_ip;
    }

    public void setSmooth_flag(Integer smooth_flag) {
        this.smooth_flag = smooth_flag;
    }

    public void setAttach(String attach) {
        this.attach = attach;
    }

    public void setCountry_icon(String country_icon) {
        this.country_icon = country_icon;
    }

    /**
     * Takes a primitive int, so no null can be stored; the field stays 0 until this is called.
     */
    public void setJam_flag(int jam_flag) {
        this.jam_flag = jam_flag;
    }

    public int getJam_flag() {
        return jam_flag;
    }

    public String getCountry_icon() {
        return this.country_icon;
    }

    public String getRemark() {
        return remark;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getAttach() {
        return attach;
    }

    /**
     * Returns the boxed flag as stored: 0 by default, and null only if a null was set.
     */
    public Integer getConnect_ip() {
        return connect_ip;
    }

    public Integer getSmooth_flag() {
        return smooth_flag;
    }

    public Integer getNode_type() {
        return node_type;
    }

    /**
     * Null after the no-argument constructor until setDelay is called. It is also null when a
     * constructor receives a null Long.
     */
    public Long getDelay() {
        return delay;
    }

    /**
     * Non-null after either argument constructor, since both take an int; null after the
     * no-argument one until setId is called.
     */
    public Integer getId() {
        return id;
    }

    public Integer getServer_id() {
        return server_id;
    }

    public Integer getServer_type() {
        return server_type;
    }

    public String getServer_name() {
        return server_name;
    }

    public String getServer_region() {
        return server_region;
    }

    public String getServer_ip() {
        return server_ip;
    }

    public String getServer_port() {
        return server_port;
    }

    public String getServer_pwd() {
        return server_pwd;
    }

    public String getEncryption() {
        return encryption;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getProtocol_param() {
        return protocol_param;
    }

    public String getConfuse() {
        return confuse;
    }

    public String getConfuse_param() {
        return confuse_param;
    }

    public Integer getNode_class() {
        return node_class;
    }

    public Integer getDefault_server() {
        return default_server;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUsers_id() {
        return users_id;
    }

    public void setUsers_id(String users_id) {
        this.users_id = users_id;
    }

    public String getUser_alterId() {
        return user_alterId;
    }

    public void setUser_alterId(String user_alterId) {
        this.user_alterId = user_alterId;
    }

    public String getUser_security() {
        return user_security;
    }

    public void setUser_security(String user_security) {
        this.user_security = user_security;
    }

    public String getUser_network() {
        return user_network;
    }

    public void setUser_network(String user_network) {
        this.user_network = user_network;
    }


    public String getUser_header_type() {
        return user_header_type;
    }

    public void setUser_header_type(String user_header_type) {
        this.user_header_type = user_header_type;
    }

    public Integer getState() {
        return state;
    }

    public void setState(Integer state) {
        this.state = state;
    }

    public String getUser_email() {
        return user_email;
    }

    public void setUser_email(String user_email) {
        this.user_email = user_email;
    }

    public String getObfs() {
        return obfs;
    }

    public void setObfs(String obfs) {
        this.obfs = obfs;
    }

    public String getObfs_param() {
        return obfs_param;
    }

    public void setObfs_param(String obfs_param) {
        this.obfs_param = obfs_param;
    }

    @Override
    public String toString() {
        // Covers only the fields from id through node_type. connect_ip, smooth_flag, jam_flag,
        // attach, country_icon, isChecked and the whole group from address to remark do not appear
        // in the output.
        return "ServerInfoData{" +
                "id=" + id +
                ", server_id=" + server_id +
                ", server_type=" + server_type +
                ", server_name='" + server_name + '\'' +
                ", server_region='" + server_region + '\'' +
                ", server_ip='" + server_ip + '\'' +
                ", server_port='" + server_port + '\'' +
                ", server_pwd='" + server_pwd + '\'' +
                ", encryption='" + encryption + '\'' +
                ", protocol='" + protocol + '\'' +
                ", protocol_param='" + protocol_param + '\'' +
                ", confuse='" + confuse + '\'' +
                ", confuse_param='" + confuse_param + '\'' +
                ", node_class=" + node_class +
                ", default_server=" + default_server +
                ", delay=" + delay +
                ", node_type=" + node_type +
                '}';
    }
}

/*
 * Connection result: server node details plus trial start and expiry strings.
 */
package com.ft.login.bean

class ConnectNodeResponse {
    var node_info: ServerInfoData? = null //服务器节点信息
    var try_begin_at: String = ""
    var expired_at: String = ""  //连接节点的过期时间
}

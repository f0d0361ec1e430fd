/*
 * Keeps the app's VPN node choice in one singleton: a default profile and, for VIP users, a
 * user-selected profile, both stored as Profile rows through DatabaseManager. updateNodeList
 * fetches the server list. saveServerList replaces every stored profile with that list and
 * recomputes the default. switchServer and connectServer build a profile for one server and then
 * either select it or make it the default. currentProfile chooses between the two, and
 * getServerId, currentServerIp and updateServerId all read from that choice. The selected server
 * and profile ids are also kept in shared preferences so init can restore the selection.
 */
package com.ft.login.activity.helper

import android.content.Context

import com.ft.login.api.ApiProxy
import com.ft.login.bean.BaseDataResponse
import com.ft.login.bean.ServerInfoData
import com.github.shadowsocks.database.DatabaseManager
import com.github.shadowsocks.database.Profile
import com.github.shadowsocks.utils.AppSharePreferenceUtils
import com.github.shadowsocks.utils.Constants
import com.github.shadowsocks.utils.Encryptor
import com.github.shadowsocks.utils.StringUtils
import com.github.shadowsocks.utils.VpnPreference

/**
 * 节点管理类
 */
object NodeManager {

    /**
     * Persisted selection keys; -1 means nothing selected. Both are written by switchProfile.
     */
    private var selectedServerId: Int = AppSharePreferenceUtils.getInt("serveId", -1)
    private var selectedProfileId: Int = AppSharePreferenceUtils.getInt("profileId", -1)

    /**
     * Set to true whenever updateCacheNode gets a non-empty list, even if every entry is skipped
     * for an empty IP; nothing here resets it.
     */
    var nodeUpdated = false
        private set

    /**
     * While true, a refreshed list replaces the default profile even for VIP users; for non-VIP
     * users it is replaced regardless.
     */
    var refreshNode = true

    private var selectedProfile: Profile? = null
    private var defaultProfile: Profile? = null
    /**
     * The last server passed to connectServer; only isTrialNodeConnected reads it.
     */
    private var connectServerInfo: ServerInfoData? = null


    /**
     * A stored server id of 0 or more takes precedence, so profileId is used only when serveId is
     * -1. defaultProfile is loaded whether or not a selection exists.
     */
    init {
        if (selectedServerId >= 0) {
            selectedProfile = DatabaseManager.profileManager.getProfileByServerId(selectedServerId)
        } else if (selectedProfileId >= 0) {
            selectedProfile = DatabaseManager.profileManager.getProfileById(selectedProfileId)
        }
        defaultProfile = DatabaseManager.profileManager.defaultProfile
    }

    /**
     * Inserts a new profile row for the server, using any existing profile with the same server id
     * as the base for extendProfile, then selects that new row.
     */
    fun switchServer(serverInfoData: ServerInfoData) {
        val profile = saveServer(
            serverInfoData,
            DatabaseManager.profileManager.getProfileByServerId(serverInfoData.server_id)
        )
        switchProfile(profile)
    }

    /**
     * 连接服务器，可能会修改默认节点服务
     */
    fun connectServer(serverInfoData: ServerInfoData) {
        // Stored before the branch so that isTrialNodeConnected reflects this server on either
        // path.
        connectServerInfo = serverInfoData
        // Only a VIP with an existing selection changes the selection; every other case replaces
        // the default.
        if (ApiProxy.isVip() && selectedProfile != null) {
            switchServer(serverInfoData)
        } else {
            // Changes the caller's object, so the stored profile is built with the default flag
            // set.
            serverInfoData.default_server = 1
            defaultProfile = saveServer(
                serverInfoData,
                DatabaseManager.profileManager.getProfileByServerId(serverInfoData.server_id)
            )
        }
    }

    /**
     * 是否VIP选择节点连接服务器
     */
    fun isNodeUserSelected(): Boolean {
        // Requires ids above zero, so a stored id of 0 counts as no selection here, although init
        // accepts 0.
        return ApiProxy.isVip() && (selectedProfileId > 0 || selectedServerId > 0)
    }

    /**
     * 是否试用节点的服务器
     */
    fun isTrialNodeConnected(): Boolean {
        // Returns false before any connectServer call, because the null-safe read compares null
        // with 2.
        return connectServerInfo?.server_type == 2
    }

    /**
     * Returns null and leaves the selection as it is when no stored profile has this server id.
     */
    fun switchProfile(serverId: Int): Profile? {
        val profile = DatabaseManager.profileManager.getProfileByServerId(serverId)
        if (profile != null)
            switchProfile(profile)
        return profile
    }

    /**
     * Both ids go to memory and preferences, because init restores by server id first and falls
     * back to profile id.
     */
    fun switchProfile(profile: Profile) {
        saveServerId(profile.server_id)
        selectedProfileId = profile.id
        AppSharePreferenceUtils.setInt("profileId", profile.id)
        selectedProfile = profile
    }

    fun getServerId(): Int { // -1 when there is no current profile
        return currentProfile()?.server_id ?: -1
    }

    fun updateServerId() {
        VpnPreference.connectedServerId = getServerId()
    }

    fun saveServerId(serverId: Int) {
        selectedServerId = serverId
        AppSharePreferenceUtils.setInt("serveId", serverId)
    }

    /**
     * Non-VIP users always get the default, even if a selection was stored earlier.
     */
    fun currentProfile(): Profile? {
        if (ApiProxy.isVip() && selectedProfile != null)
            return selectedProfile
        return defaultProfile
    }

    /**
     * The host is stored encrypted and is decrypted here. An empty host is returned unchanged, and
     * a missing profile yields an empty string.
     */
    fun currentServerIp(): String {
        val profile = currentProfile()
        if (profile != null) {
            var serverIp = profile.host
            if (serverIp.isNotEmpty()) {
                serverIp = Encryptor.decrypt(Constants.aeskey, Constants.aesiv, serverIp)
            }
            return serverIp
        }
        return ""
    }

    /**
     * The current profile is captured before delAllPro, so it can still serve as the base for
     * every new row.
     */
    fun saveServerList(serverList: List<ServerInfoData>) {
        val baseProfile = currentProfile()
        DatabaseManager.profileManager.delAllPro()
        updateCacheNode(baseProfile, serverList)
    }

    /**
     * Example: with entries A (empty server_ip), B (default_server 0) and C (default_server 1), A
     * is skipped, B and C are saved, and C is picked. Without any default_server 1 entry, B is
     * picked; with several, the last one wins. If every entry is skipped, the pick is null.
     */
    private fun updateCacheNode(baseProfile: Profile?, serverList: List<ServerInfoData>) {
        if (serverList.isEmpty())
            return
        nodeUpdated = true
        var serverProfile: Profile? = null
        var firstProfile: Profile? = null
        serverList.forEach {
            if (StringUtils.isEmpty(it.server_ip)) {
                return@forEach
            }
            val savedProfile = saveServer(it, baseProfile)
            if (firstProfile == null) {
                firstProfile = savedProfile
            }
            if (it.default_server == 1) {
                serverProfile = savedProfile
            }
        }
        if (serverProfile == null) {
            serverProfile = firstProfile
        }
        if (refreshNode || !ApiProxy.isVip()) {
            defaultProfile = serverProfile
        }
        // Rebinds the selection to the newly created row for the stored server id, or to null if
        // the new list no longer has that server.
        if (selectedProfileId > 0) {
            selectedProfile =
                DatabaseManager.profileManager.getProfileByServerId(selectedServerId)
        }
    }

    /**
     * Always inserts a new Profile. setServerInfo fills it first, and then baseProfile, if given,
     * is merged in through extendProfile.
     */
    private fun saveServer(serverInfoData: ServerInfoData, baseProfile: Profile? = null): Profile {
        val serverProfile = Profile()
        serverProfile.setServerInfo(serverInfoData)
        baseProfile?.let { serverProfile.extendProfile(it) }
        DatabaseManager.profileManager.createProfile(serverProfile)
        return serverProfile
    }


    /**
     * Null data is treated as an empty list. An empty list reports failure with code -1 and leaves
     * stored profiles untouched; otherwise the profiles are replaced before the caller's onSuccess
     * runs.
     */
    fun updateNodeList(
        context: Context,
        listener: ApiProxy.RequestListener<BaseDataResponse<List<ServerInfoData>>>
    ) {
        ApiProxy.getDomesticServer(
            context,
            object : ApiProxy.RequestListener<BaseDataResponse<List<ServerInfoData>>> {
                override fun onSuccess(resp: BaseDataResponse<List<ServerInfoData>>) {
                    val serverList = resp.data ?: emptyList()
                    if (serverList.isNotEmpty()) {
                        saveServerList(serverList)
                        listener.onSuccess(resp)
                    } else {
                        listener.onFailed(-1, "暂无可用节点，请联系客服")
                    }
                }

                override fun onLoginRequired() {
                    listener.onLoginRequired()
                }

                override fun onFailed(code: Int, message: String?) {
                    listener.onFailed(code, message)
                }
            })
    }
}

/*
 * Holds process-wide profile, subscription and account managers, each built on its own DBHelper
 * over the application context when the object is first used.
 */
package com.github.shadowsocks.database

import com.github.shadowsocks.ShadowsocksApplication

object DatabaseManager {
    var profileManager = ProfileManager(DBHelper(ShadowsocksApplication.getContext()))
    var ssrsubManager = SSRSubManager(DBHelper(ShadowsocksApplication.getContext()))
    var accountManager = AccountManager(DBHelper(ShadowsocksApplication.getContext()))

    fun cleanManagers() {
        val list = accountManager.currentAccountAll
        // A null or empty account list skips straight to deleting all profiles.
        if (null != list && list.size > 0) {
            for (i in list.indices) {
                accountManager.delAccount(list[i])
            }
        }
        profileManager.delAllPro()
    }
}

package com.ft.login.activity

import android.widget.ArrayAdapter
import android.widget.ListView
import com.ft.login.R
import com.ft.login.base.BaseActivity
import com.github.shadowsocks.utils.VpnPreference

/**
 * The per-app proxy choice: the installed apps, each with a check. The checked ones are saved as
 * VpnPreference's app set on every change; none checked means all apps.
 */
class AppManagerActivity : BaseActivity() {

    override fun getLayoutId(): Int {
        return R.layout.activity_app_manager
    }

    override fun initViews() {
        super.initViews()
        setTitleText(getString(R.string.app_manager))
        val apps = packageManager.getInstalledApplications(0)
            .filter { it.packageName != packageName && packageManager.getLaunchIntentForPackage(it.packageName) != null }
            .map { it.packageName to it.loadLabel(packageManager).toString() }
            .sortedBy { it.second }
        val listView = findViewById<ListView>(R.id.app_list)
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        listView.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_multiple_choice, apps.map { it.second })
        val proxied = VpnPreference.getAppProxySet()
        apps.forEachIndexed { i, app -> listView.setItemChecked(i, app.first in proxied) }
        listView.setOnItemClickListener { _, _, _, _ ->
            VpnPreference.setAppProxySet(apps.filterIndexed { i, _ -> listView.isItemChecked(i) }.map { it.first }.toSet())
        }
    }
}

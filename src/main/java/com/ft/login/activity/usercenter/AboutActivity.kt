/*
 * Shows the about screen as a list built by AboutAdapter and routes item taps by item type. The
 * two agreement entries open H5Activity with a URL from ConfigsHelper, the login-device entry
 * starts LoginDeviceActivity, and the version entry runs an update check. The activity registers
 * itself as the adapter's click listener, so onClickAt is the single dispatch point for taps.
 */
package com.ft.login.activity.usercenter

import android.content.Intent
import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.ft.login.R
import com.ft.login.activity.H5Activity
import com.ft.login.activity.adapter.AboutAdapter
import com.ft.login.activity.helper.ConfigsHelper
import com.ft.login.base.BaseActivity
import com.ft.login.update.UpdateHelper

class AboutActivity : BaseActivity(), AboutAdapter.OnClickAtItemListener {

    private lateinit var recyclerView: RecyclerView

    /**
     * Created on the first version-check tap and reused for later taps.
     */
    private var updateHelper: UpdateHelper? = null

    private fun checkUpdate() {
        if(updateHelper == null) {
            updateHelper = UpdateHelper(this)
        }
        updateHelper?.versionCheck(1)
    }

    override fun initViews() {
        super.initViews()
        setTitleText(getString(R.string.about))

        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(this)
    }

    /**
     * Called after super.onCreate, so recyclerView must already be set by initViews, or the
     * lateinit access throws.
     */
    private fun initData() {
        val adapter = AboutAdapter(this)
        recyclerView.adapter = adapter
        adapter.setOnItemClickListener(this)
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_simple_list
    }

    override fun mOnClick(view: View) {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        initData()
    }

    /**
     * Item types not matched below are ignored.
     */
    override fun onClickAt(position: Int, data: StaticItemData) {
        when(data.type) {
            AboutAdapter.SERVICE_PROXY -> {
                H5Activity.launch(this, data.title, ConfigsHelper.getServerProxyUrl())
            }
            AboutAdapter.PRIVACY_PROXY -> {
                H5Activity.launch(this, data.title, ConfigsHelper.getPrivateProxyUrl())
            }
            AboutAdapter.LOGIN_DEVICE -> {
                startActivity(Intent(this, LoginDeviceActivity::class.java))
            }
            AboutAdapter.CHECK_VERSION -> {
                checkUpdate()
            }
        }
    }

}

/*
 * Binds a list of banner ads to a carousel view and turns page changes and taps into behavior
 * reports and navigation. The constructor wires the adapter, the indicator and both listeners
 * once; setBannerData then refills the list the adapter was built with and refreshes the view.
 * Showing a page saves report code "3" for that ad, and a tap saves "4" before acting on act_type:
 * browser, download through ADManager, H5Activity, sharing, or starting an activity by class name.
 */
package com.ft.login.activity.helper

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.text.TextUtils
import android.util.Log
import com.ft.login.R
import com.ft.login.activity.H5Activity
import com.ft.login.adapter.ImageTitleAdapter
import com.ft.login.api.ApiProxy
import com.ft.login.bean.AdPageData
import com.ft.login.stat.StatConstant
import com.ft.login.utils.AdPreference
import com.ft.login.utils.Utils
import com.github.shadowsocks.utils.ToastUtils
import com.youth.banner.Banner
import com.youth.banner.indicator.CircleIndicator
import com.youth.banner.listener.OnBannerListener
import com.youth.banner.listener.OnPageChangeListener

/** 顶部Banner管理*/
class BannerManager(val mBanner: Banner<AdPageData,ImageTitleAdapter>,
                    val indicator: CircleIndicator,
                    val activity: Activity) : OnBannerListener<AdPageData>, OnPageChangeListener {
    private val TAG = "BannerManager"
    /**
     * Starts at -1, meaning no page seen yet, so the first selection is reported even when it is
     * page 0.
     */
    private var currentBannerPosition = -1

    /**
     * The adapter receives this same list instance, so onPageSelected indexes exactly what is
     * shown.
     */
    private val bannerAdList:MutableList<AdPageData> = mutableListOf()

    init {
        mBanner.apply {
            setIndicator(this@BannerManager.indicator, false)
            setCurrentItem(0)
            setAdapter(ImageTitleAdapter(activity,bannerAdList))
            setBannerRound(40f)
            setOnBannerListener(this@BannerManager)
            addOnPageChangeListener(this@BannerManager)
        }
    }

    fun stopBanner(){
        mBanner.stop()
    }

    fun startBanner(){
        mBanner.start()
    }

    /**
     * The list is refilled in place so the reference held by the adapter stays current.
     */
    fun setBannerData(data:List<AdPageData>){
        bannerAdList.clear()
        bannerAdList.addAll(data)
        mBanner.setDatas(data)
    }

    override fun OnBannerClick(data:AdPageData?, position:Int) {
        if (data == null) return
        AdPreference.getInstance(activity).saveAdBehaviorReport(data.id,"4")
        val jump_url = data.jump_url
        // Without a jump_url only sharing can go ahead, since it takes its URL from ApiProxy;
        // other act_types stop after the click report.
        if (TextUtils.isEmpty(jump_url)) {
            if (data.act_type == 6) toShare()
            return
        }
        when (data.act_type) {
            2 -> Utils.openInBrowser(activity,jump_url)//浏览器
            3 -> {
                ToastUtils.showLong(activity.getString(R.string.start_download))//应用下载
                ADManager.download(jump_url)
            }
            5 -> {//跳转H5
                H5Activity.launch(activity,data.title,jump_url)
            }
            6 -> toShare()
            4 -> openActivityFromBanner(jump_url)//跳转软件页面
            else -> {}
        }
    }

    /**
     * Does nothing when no share URL is available.
     */
    private fun toShare() {
        val shareUrl = ApiProxy.getShareUrl()
        if (shareUrl.isNotEmpty()) {
            H5Activity.launch(activity,activity.getString(R.string.invite_friends),shareUrl)
        }
    }

    @SuppressLint("LogNotTimber")
    private fun openActivityFromBanner(url: String) {
        try {
            val toClass: Class<*> = if (url.contains("com.ft.login.activity.")){
                Class.forName(url)
            }else{
                Class.forName("com.ft.login.activity.$url")
            }
            val intent = Intent(activity, toClass)
            if (url.contains("SetMealActivity")) {
                intent.putExtra("from",StatConstant.From.BANNER)
            }
            activity.startActivity(intent)
        } catch (e: ClassNotFoundException) {
            Log.e(TAG, "getPackageName()==" + activity.packageName + ".activity." + url + "==>" + url.indexOf("com.ft.login.activity.") + "banner on click exception: " + e)
        }
    }

    override fun onPageSelected(position: Int) {
        // Repeated callbacks for the same page are ignored, so each page change is reported once.
        if (currentBannerPosition == position) return
        currentBannerPosition = position
        // Guards against positions outside the current list, e.g. after setBannerData has
        // shortened it.
        if (currentBannerPosition >= 0 && currentBannerPosition < bannerAdList.size) {
            val adItem:AdPageData = bannerAdList[currentBannerPosition]
            AdPreference.getInstance(mBanner.context).saveAdBehaviorReport(adItem.id,"3")
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
    }
}

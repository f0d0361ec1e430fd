/*
 * Fetches ads from the server by slot type, keeps banner ads in memory and on external cache
 * storage, and passes each result to registered listeners. getAd posts a request and, on success,
 * routes the response by ad_from and adType: type 1 stores one start-page ad through AdPreference
 * and downloads its image, while types 2 and 4 replace their in-memory banner list and serialize
 * it to banner.txt in their own directory. Failures and errors re-send the banner list already
 * held in memory. Calling loadCacheBannerData before getAd lets listeners receive cached banners
 * even when the request fails.
 */
package com.ft.login.activity.helper

import android.content.Context
import com.blankj.utilcode.util.AppUtils
import com.ft.login.api.ApiProxy
import com.ft.login.bean.ADData
import com.ft.login.bean.AdPageData
import com.ft.login.bean.BannerAdResponse
import com.ft.login.http.HttpSend
import com.ft.login.http.callback.MoneyBoxCallback
import com.ft.login.utils.AdPreference
import com.ft.login.utils.DownloadUtil
import com.ft.login.utils.Utils
import com.github.shadowsocks.ShadowsocksApplication
import com.github.shadowsocks.utils.Constants
import com.github.shadowsocks.utils.MD5Utils
import com.github.shadowsocks.utils.ScreenUtil
import com.github.shadowsocks.utils.StringUtils
import okhttp3.Headers
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.util.Random

object ADManager {

    /**
     * Root for every ad cache; each ad kind gets its own subdirectory so one kind can be deleted
     * without touching the others.
     */
    val cachePath:String = ShadowsocksApplication.getContext().externalCacheDir.toString()
    val adPath = "$cachePath/Ad/"
    val bannerPath = "$cachePath/Banner/"
    val vipBannerPath = "$cachePath/vipBanner/"

    /**
     * Shared banner state, changed in place by getAd, cleanBanner and loadBannerList through clear
     * and addAll rather than by reassignment.
     */
    var bannerAdList:MutableList<AdPageData> = mutableListOf()
    var vipBannerAdList:MutableList<AdPageData> = mutableListOf()
    /**
     * A listener stays referenced by this singleton until removeBannerListener is called.
     */
    private val bannerListeners = mutableListOf<OnAdListener>()

    fun addBannerListener(listener: OnAdListener) {
        bannerListeners.add(listener)
    }

    fun removeBannerListener(listener: OnAdListener) {
        if (bannerListeners.contains(listener)) {
            bannerListeners.remove(listener)
        }
    }

    /**
     * Every result, whether fresh or a fallback, goes to all listeners with its type, so each
     * listener can pick the slot it displays.
     */
    internal fun onShowAd(type: Int, adList: List<AdPageData>) {
        if (bannerListeners.isEmpty()) return
        for (listener in bannerListeners) {
            listener.showAd(type,adList)
        }
    }

    /**
     * adType selects the slot: 1 is the start page, 2 the top banner and 4 the member-center
     * banner, per the branch comments. The request carries a random req_id from 0 to 999 and the
     * screen size as height*width, e.g. "1920*1080".
     */
    fun getAd(context: Context, adType:Int){
        HttpSend.postStringForMoneyBox(context).apply {
            url(Constants.URL_CGI2)
            action("/get_advert")
            tag(adType)
            addInfoMapParam("req_id",Random().nextInt(1000))
            addInfoMapParam("advert_type", adType)
            addInfoMapParam("user_id", ApiProxy.getUserId())
            addInfoMapParam("pixel", "" + ScreenUtil.getScreenHeight(context) + "*" + ScreenUtil.getScreenWidth(
                context))
        }.buildRequestCall().execute(object : MoneyBoxCallback<BannerAdResponse>() {

            override fun onServerHandleSuccess(response: BannerAdResponse?, headers: Headers) {
                val ad:ADData? = response?.data
                if (ad != null) {
                    // Set when a slot that expects ads gets an empty list, so the shared cleanup
                    // below runs as if ad_from were 0.
                    var clearCache = false
                    val ad_from = ad.ad_from//0无广告、1本地广告、2第三方广告
                    val ad_list = ad.ad_list
                    // Only third-party ads (ad_from 2) are cached; any other non-zero ad_from
                    // leaves the caches as they are but still reaches listeners.
                    if (ad_from == 2)  {
                        if (adType == 1) {
                            // The start ad's source is saved before the list is checked, so it is
                            // recorded even when the list is empty.
                            AdPreference.getInstance(context).saveAdTypeOfStart(2)
                            if (ad_list.isNotEmpty()) {
                                // Only the first item is used as the start-page ad.
                                cacheHomeAd(context, ad_list[0])
                            } else {
                                clearCache = true
                            }
                        } else {
                            if (adType == 2) {//顶部Banner
                                if (ad_list.isEmpty()) {
                                    Utils.deleteFile(bannerPath)
                                    clearCache = true
                                } else {
                                    bannerAdList.clear()
                                    bannerAdList.addAll(ad_list)
                                    cacheBannerData(bannerAdList, bannerPath)
                                }
                            } else if (adType == 4) {//会员中心Banner
                                if (ad_list.isEmpty()) {
                                    Utils.deleteFile(vipBannerPath)
                                } else {
                                    vipBannerAdList.clear()
                                    vipBannerAdList.addAll(ad_list)
                                    cacheBannerData(vipBannerAdList, vipBannerPath)
                                }
                            }
                        }
                    }
                    // No-ad cleanup: banner slots empty their list and directory through
                    // cleanBanner, and every other type, including 1, clears the stored start ad
                    // and deletes adPath.
                    if (ad_from == 0 || clearCache) {
                        if (adType == 2) {
                            cleanBanner(bannerAdList, bannerPath)
                        } else if (adType == 4) {
                            cleanBanner(vipBannerAdList, vipBannerPath)
                        } else {
                            AdPreference.getInstance(context).clearAd()
                            Utils.deleteFile(adPath)
                        }
                    }
                    // Listeners get the server's list exactly as received, even when it is empty,
                    // so they can hide the slot.
                    onShowAd(adType, ad_list)
                }

            }

            // The last known list for the slot is re-sent; only type 4 is handled separately, so
            // every other type receives bannerAdList.
            override fun onServerHandleFail(errorCode: Int, errorMsg: String?, jsonData: BannerAdResponse?) {
                if (adType == 4) {
                    onShowAd(adType, vipBannerAdList)
                } else {
                    onShowAd(adType, bannerAdList)
                }
            }
            override fun onError(e: Exception) {
                if (adType == 4) {
                    onShowAd(adType, vipBannerAdList)
                } else {
                    onShowAd(adType, bannerAdList)
                }
            }
        })
    }

    /**
     * Empties the list first, then deletes the directory only when its banner.txt exists; a
     * directory without banner.txt stays in place.
     */
    internal fun cleanBanner(list:MutableList<AdPageData>,path: String) {
        if (list.isNotEmpty())list.clear()
        val file = File(path + "banner.txt")
        if (!file.exists()) return
        Utils.deleteFile(path)
    }

    /**
     * The download is skipped when Utils.compareTime on the stored and new updated_at is positive,
     * or is zero and the ad file is already present. With no stored ad, or an empty stored
     * updated_at, the new ad is saved, adPath is wiped and its image is fetched.
     */
    internal fun cacheHomeAd(context: Context, adData: AdPageData?) {
        if(adData == null) return
        val instance = AdPreference.getInstance(context)
        val adPage = instance.adPage
        if (adPage != null && !StringUtils.isEmpty(adPage.updated_at)) {
            val compareTime = Utils.compareTime(adPage.updated_at, adData.updated_at)
            if(compareTime > 0 || (compareTime == 0 && Utils.adFileExists(context))){
                return
            }
        }
        AdPreference.getInstance(context).saveAdPage(adData)
        Utils.deleteFile(adPath)
        download(adData.img_url)
    }

    /**
     * The saved file is named by the MD5 of the URL, so one URL always maps to the same name under
     * adPath. A result ending in .apk is handed to AppUtils.installApp, which is how banner
     * act_type 3 installs apps.
     */
    fun download(downloadUrl:String) {

        val fileMD5 = MD5Utils.md5(downloadUrl)
        DownloadUtil.getInstance().download(downloadUrl, adPath, fileMD5, object : DownloadUtil.OnDownloadListener {
            override fun onDownloadSuccess(file: File) {
                val filePath = file.absolutePath
                if (filePath.endsWith(".apk")) AppUtils.installApp(file)
            }
            override fun onDownloadFailed(e: Exception) {
                e.printStackTrace()
            }
        })
    }

    /** 字节输入字节读取广告对象*/
    fun loadCacheBannerData() {
        loadBannerList(bannerAdList,bannerPath)
        loadBannerList(vipBannerAdList,vipBannerPath)
    }

    /**
     * Reads a list written by cacheBannerData. The target list is replaced only after the read
     * succeeds, so a missing or unreadable file leaves its current contents.
     */
    private fun loadBannerList(bannerAdList:MutableList<AdPageData>,bannerPath:String) {
        var fis: FileInputStream? = null
        var ois: ObjectInputStream? = null
        try {
            val file = File(bannerPath + "banner.txt")
            if (!file.exists()) return
            fis = FileInputStream(file)
            ois = ObjectInputStream(fis)
            val list = ois.readObject() as List<AdPageData>
            bannerAdList.clear()
            bannerAdList.addAll(list)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                fis?.close()
                ois?.close()
            } catch (ee: Exception) {
            }
        }
    }

    /** 字节输出存储广告对象*/
    internal fun cacheBannerData(bannerAdList:List<AdPageData>, bannerPath:String) {
        // An empty list is never written, so an existing banner.txt keeps its old content;
        // emptying a slot goes through cleanBanner or Utils.deleteFile.
        if (bannerAdList.isEmpty()) return
        var fos: FileOutputStream? = null
        var oos: ObjectOutputStream? = null
        try {
            var file = File(bannerPath)
            // mkdir creates just the last directory level, so this relies on cachePath already
            // existing.
            if (!file.exists()) file.mkdir()
            file = File(file,"banner.txt")
            if (!file.exists()) file.createNewFile()
            fos = FileOutputStream(file)
            oos = ObjectOutputStream(fos)
            oos.writeObject(bannerAdList)
        } catch (e: Exception) {
        } finally {
            try {
                fos?.close()
                oos?.close()
            } catch (e: Exception) {
            }
        }
    }


}

/*
 * Holds the app's remote configuration in one in-memory field and hands out its values to the rest
 * of the app, with empty-string or default fallbacks while nothing is loaded. On startup,
 * loadLocalConfig restores the last copy saved in shared preferences. updateConfigs fetches a
 * fresh copy, cleans the test URL list, stores and persists it, and then refreshes the local rule
 * file. It fetches that rule file on the app's thread pool only when the file's MD5 differs from
 * the one the server gives.
 */
package com.ft.login.activity.helper

import android.content.Context
import android.util.Patterns
import com.ft.login.api.ApiProxy
import com.ft.login.bean.BaseDataResponse
import com.ft.login.bean.ConfigResponse
import com.ft.login.bean.WebsiteBean
import com.github.shadowsocks.ShadowsocksApplication
import com.github.shadowsocks.utils.IOUtils
import com.github.shadowsocks.utils.LogUtil
import com.github.shadowsocks.utils.MD5Utils
import com.github.shadowsocks.utils.SharedPreferencesUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.dorvanix.VpnUtils
import java.io.File
import java.io.InputStream
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.net.URL

object ConfigsHelper {

    /**
     * Shared by all getters; stays null until loadLocalConfig finds a saved copy or updateConfigs
     * succeeds.
     */
    private var config: ConfigResponse? = null //应用配置信息

    fun getConfig(): ConfigResponse? {
        return config
    }

    fun setConfig(config: ConfigResponse?) {
        ConfigsHelper.config = config
    }

    /**
     * Works asynchronously through ApiProxy; the listener fires only when the response carries
     * data, so a failure or an empty response keeps the old config in place.
     */
    fun updateConfigs(context: Context, listener: UpdateConfigListener?) {

        ApiProxy.getConfig(context, object : ApiProxy.RequestListener<BaseDataResponse<ConfigResponse>> {
            override fun onSuccess(resp: BaseDataResponse<ConfigResponse>) {
                if (resp.data != null) {
                    val urls = resp.data!!.fq_test_url.split("|")
                    val handledUrlList = ArrayList<String>()

                    for (s in urls) {
                        val matcher = Patterns.WEB_URL.matcher(s)
                        if (matcher.matches()) {
                            handledUrlList.add(s)
                        }
                    }

                    val testUrl = handledUrlList.joinToString("|")
                    setConfig(resp.data)//保存数据
                    // setConfig stored the same object as resp.data, so this also overwrites the
                    // field on the response object before it is persisted.
                    getConfig()!!.fq_test_url = testUrl
                    // Runs before the config is saved, but any download it starts happens later on
                    // a background thread.
                    dealGfwlist(resp.data!!.gfwlist_md5, resp.data!!.gfwlist_url) //保存规则表
                    saveConfig(getConfig()!!) //保存本地
                    listener?.onSuccess()
                }
            }

            // Failure and login-required callbacks do nothing, so the listener is never told about
            // them.
            override fun onFailed(code: Int, message: String?) {
            }

            override fun onLoginRequired() {
            }
        })
    }

    /**
     * Serialises the whole object with Gson into one preferences string, which loadLocalConfig
     * reads back.
     */
    fun saveConfig(config: ConfigResponse) {
        val configStr = Gson().toJson(config)
        LogUtil.e("hcl", "config==" + config.toString())
        SharedPreferencesUtils.getInstance().setConfigString(configStr)
    }

    /**
     * An empty stored string means nothing was saved yet, and config is left as it was.
     */
    fun loadLocalConfig() {
        val configString = SharedPreferencesUtils.getInstance().getConfigString()
        if (configString.isEmpty()) {
            return
        }
        config = Gson().fromJson(configString, ConfigResponse::class.java)
    }

    private fun dealGfwlist(gfwlistMd5: String, gfwlistUrl: String) {
        if (!compareLocalFileMd5Value(gfwlistMd5)) {
            downloadFile(gfwlistUrl, gfwlistMd5.takeIf { it.isNotEmpty() })
        }
    }

    /**
     * Returns false when the cache file is missing, so a missing file always leads to a download.
     */
    private fun compareLocalFileMd5Value(gfwlistMd5: String): Boolean {
        val file = File(VpnUtils.getFileCache(ShadowsocksApplication.app) + File.separator + "gfwlist.so")
        LogUtil.e("hcl", "compareLocalFileMd5Value==")
        var isEquals = false
        if (file.exists()) {
            val fileMd5Value = MD5Utils.getFileMD5(file)
            LogUtil.e("hcl", "fileMD5s==" + fileMd5Value + "  gfwlist_md5==" + gfwlistMd5)
            isEquals = fileMd5Value.equals(gfwlistMd5)
        }
        return isEquals
    }

    /**
     * Public entry with no checksum, so the body is written straight over the rule file.
     */
    fun downloadFile(url: String) {
        downloadFile(url, null)
    }

    /**
     * Runs on the app's thread pool and reads the whole response into memory as a string before
     * writing.
     */
    private fun downloadFile(url: String, expectedMd5: String?) {
        ShadowsocksApplication.app.mThreadPool.execute(object : Runnable {
            override fun run() {
                var urlConnection: HttpURLConnection? = null
                var inputStream: InputStream? = null
                try {
                    urlConnection = URL(url).openConnection() as HttpURLConnection
                    inputStream = urlConnection!!.inputStream
                    val path = ShadowsocksApplication.app.filesDir
                    val fileName = path.absolutePath + File.separator + "gfwlist.so"
                    val file = File(fileName)
                    val content = IOUtils.readString(inputStream)
                    // An empty server MD5 arrives here as null, so the checked path below runs
                    // only when a checksum was given.
                    if (expectedMd5 != null) {
                        val tmpFile = File(fileName + ".tmp")
                        if (tmpFile.exists()) {
                            tmpFile.delete()
                        }
                        IOUtils.writeString(tmpFile.absolutePath, content)
                        val downloadedMd5 = MD5Utils.getFileMD5(tmpFile)
                        // The checksum is compared case-insensitively; on mismatch the temp file
                        // is removed and the existing rule file is left untouched.
                        if (downloadedMd5 == null || !expectedMd5.equals(downloadedMd5.toString(), ignoreCase = true)) {
                            tmpFile.delete()
                            LogUtil.e("hcl", "download md5 mismatch==" + downloadedMd5 + "  gfwlist_md5==" + expectedMd5)
                            return
                        }
                        if (file.exists()) {
                            val delete = file.delete()
                            LogUtil.e("hcl", "download delete==" + delete)
                        }
                        // If the rename fails, the content is written directly and the temp file
                        // is removed.
                        if (!tmpFile.renameTo(file)) {
                            IOUtils.writeString(file.absolutePath, content)
                            tmpFile.delete()
                        }
                        LogUtil.e("hcl", "download file.getAbsolutePath==" + file.absolutePath)
                        LogUtil.e("hcl", "下载完成")
                        return
                    }
                    // Unchecked path: the old file is deleted first, so the rule file is missing
                    // for the moment before the new one is written.
                    if (file.exists()) {
                        val delete = file.delete()
                        LogUtil.e("hcl", "download delete==" + delete)
                    }
                    IOUtils.writeString(file.absolutePath, content)
                    LogUtil.e("hcl", "download file.getAbsolutePath==" + file.absolutePath)
                    LogUtil.e("hcl", "下载完成")
                } catch (e: Exception) {
                    LogUtil.e("hcl", "error==" + e.message)
                } finally {
                    IOUtils.close(inputStream)
                    IOUtils.disconnect(urlConnection)
                }
            }
        })
    }

    fun getTestSpeedWebsite(): List<WebsiteBean> {
        if (config == null){
            return emptyList()
        }
        if (config!!.test_speed_websites.isEmpty()) {
            return emptyList()
        }
        val websitesJson = config!!.test_speed_websites
        val gson = Gson()
        // A TypeToken keeps the generic element type so Gson builds WebsiteBean objects and not
        // maps.
        val type: Type = object : TypeToken<List<WebsiteBean?>?>() {}.type
        val list: List<WebsiteBean> = gson.fromJson(websitesJson, type)
        return list
    }

    /**
     * Returns "" when config is null, when the service URL is empty, or when it cannot be parsed.
     */
    fun getConnectManagerUrl(): String {
        if (config == null) {
            return ""
        }

        val service = config!!.customer_service_url

        if (!service.isEmpty()) {
            try {
                val uri = URI(service)
                val appendQuery = "digital_id=${ApiProxy.getDigitalId()}"
                // Appends to any query already there: a query "a=1" becomes "a=1&digital_id=<id>",
                // and an absent query becomes just "digital_id=<id>".
                val newQuery = if (uri.query == null) appendQuery else uri.query + "&" + appendQuery
                // Rebuilds the URI from its parts so that scheme, authority, path and fragment
                // stay as they were.
                val newUri = URI(uri.scheme, uri.authority, uri.path, newQuery, uri.fragment)
                return newUri.toString()
            } catch (e: URISyntaxException) {
                e.printStackTrace()
            }
            // Reached only after a URISyntaxException.
            return ""
        }

        return service
    }

    fun getAppGradeText(): String {
        return config?.app_grade_paper ?: ""
    }

    fun getAppGradeUrl(): String {
        return config?.app_grade_url ?: ""
    }

    fun getSignText(): String {
        return config?.sign_paper ?: ""
    }

    /**
     * 3600 is used only while config is null.
     */
    fun getSignDuration(): Long {
        return config?.sign_give_duration ?: 3600L //默认值
    }

    fun getFqTestUrl(): String {
        return config?.fq_test_url ?: ""
    }

    fun getServerProxyUrl(): String {
        return config?.server_proxy_url ?: ""
    }

    fun getPrivateProxyUrl(): String {
        return config?.private_proxy_url ?: ""
    }

    fun getFAQUrl(): String {
        return config?.faq_url ?: ""
    }

    fun getDownloadUrl(): String {
        return config?.download_app_url ?: ""
    }

    fun getDownloadAndroidUrl(): String {
        return config?.download_app_url_1 ?: ""
    }

    fun getDownloadIosUrl(): String {
        return config?.download_app_url_2 ?: ""
    }

    fun getDownloadPcUrl(): String {
        return config?.download_app_url_3 ?: ""
    }

    fun getDownloadMacUrl(): String {
        return config?.download_app_url_4 ?: ""
    }

    fun getInviteCodeTip(): String {
        return config?.inviter_code_desc ?: ""
    }

    /**
     * True only with a loaded config whose switch equals exactly 1; any other value gives false.
     */
    fun getRouterListAllowed(): Boolean {
        return (config != null) && (config!!.ord_user_node_switch == 1)
    }

    fun getHotUrl(): String {
        return config?.hot_url ?: ""
    }

    fun getShareTipDescription(): String {
        return config?.trial_runout_desc ?: ""
    }

    fun getPayServiceMailString(): String {
        return config?.pay_service_mail ?: ""
    }

    //接口
    interface UpdateConfigListener {
        /**
         * Called on success, after the new config has been stored and saved and the rule check has
         * started.
         */
        fun onSuccess()
    }

}

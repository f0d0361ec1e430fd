/*
 * ApiProxy is a process-wide client that sends signed form POSTs to the server's "api/v2"
 * endpoints and hands typed results to listeners on the main thread. Each public request method
 * builds a parameter map and calls post(). buildRequest then adds the common device fields, a sign
 * value, the Authorization token and a user-info flag. The OkHttp interceptor reads each response
 * body into the X-Body header. On a token error it may auto-login and retry the request.
 * RequestCallback then stores any new token, merges user data into userInfo and routes the parsed
 * X-Body by status_code; userInfo and accessToken are persisted to default SharedPreferences, and
 * init must run first so context is set for saving, the package name and error strings.
 */
package com.ft.login.api

import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import androidx.preference.PreferenceManager
import com.ft.login.R
import com.ft.login.bean.BaseDataResponse
import com.ft.login.bean.BaseJsonResponse
import com.ft.login.bean.ConfigResponse
import com.ft.login.bean.ConnectNodeResponse
import com.ft.login.bean.CouponResponse
import com.ft.login.bean.CreateOrderResponse
import com.ft.login.bean.GetNoticeData
import com.ft.login.bean.LoginDeviceInfoData
import com.ft.login.bean.OrderData
import com.ft.login.bean.PayOrderData
import com.ft.login.bean.RefreshNodeData
import com.ft.login.bean.ServerInfoData
import com.ft.login.bean.SetMealResponse
import com.ft.login.bean.UserInfoBean
import com.ft.login.http.https.HttpsUtils
import com.ft.login.utils.DateUtil
import com.ft.login.utils.ReplaceDomainHelper
import com.ft.login.utils.UdidHelper
import com.github.shadowsocks.database.DatabaseManager
import com.github.shadowsocks.utils.Constants
import com.github.shadowsocks.utils.LogUtil
import com.github.shadowsocks.utils.MD5Utils
import com.github.shadowsocks.utils.NetWorkUtils
import com.github.shadowsocks.utils.StringUtils
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.lang.ref.WeakReference
import java.lang.reflect.Type
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject

object ApiProxy {
    private const val TAG = "ApiProxy"
    /**
     * Names of headers used inside the client: X_BODY carries the response body text copied in by
     * intercept, X_USER_INFO carries auto-login user data, and X_USER_INFO_REQUEST marks requests
     * whose successful data is a UserInfoBean.
     */
    private const val AUTHORIZATION = "Authorization"
    private const val X_BODY = "X-Body"
    private const val X_USER_INFO = "X-User-Info"
    private const val X_USER_INFO_REQUEST = "X-User-Info-Request"

    private const val AUTO_LOGIN = "users/auto_login"
    private const val LOGIN = "users/login"
    private const val BIND_EMAIL = "users/email"
    private const val BIND_INVITER_CODE = "users/inviter"
    private const val RESET_PASSWORD = "users/password"
    private const val USER_INFO = "users/info"
    private const val FORGOT_PASSWORD = "verify_codes"
    private const val RESET_PASSWORD_BY_EMAIL = "users/retrieve_password"
    private const val COUPONS = "users/coupons"
    private const val MY_ORDER = "orders"
    private const val NODE_SERVER = "get_node_server"
    private const val CANCEL_ORDER = "orders/cancel"
    private const val SET_MEAL = "set_meals"
    private const val PAY_APPLY = "pay_apply"
    private const val GOOGLE_PAY_VERIFY = "google_pay_verify"
    private const val GOOGLE_PAY_BIND_ORDER = "google_pay_bind_order"
    private const val GET_LOGIN_DEVICES = "users/devices"
    private const val CONFIG = "configs"
    private const val GET_NOTICE = "get_notice"
    private const val REFRESH_NODE = "refresh_node"
    private const val CONNECT_NODE = "connect_node"
    private const val GET_ORDER = "get_order"
    private const val FEEDBACK_COMMIT = "feedbacks_commit"
    private const val REPORT_CONNECTION_STATE = "connect_status_report"
    private const val SIGN = "users/sign"

    /**
     * Server status codes treated as needing a new token: intercept clears the token and may
     * auto-login, and RequestCallback reports them through onLoginRequired instead of onFailed.
     */
    private val TOKEN_ERRORS = arrayOf(200005, 200012, 200013, 200014, 200015, 200016, 200021)
    /**
     * Paths whose 200 response data is parsed as UserInfoBean and merged into userInfo;
     * buildRequest adds the X-User-Info-Request header only for these.
     */
    private val USER_INFO_REQUESTS = arrayOf(
        LOGIN,
        BIND_EMAIL,
        BIND_INVITER_CODE,
        RESET_PASSWORD,
        USER_INFO,
        CONNECT_NODE,
        SIGN
    )

    /**
     * buildRequest recomputes this from Constants.URL_SERVER_PROXY on every request, so this
     * starting value only holds until the first call.
     */
    private var baseUri = Uri.withAppendedPath(
            Uri.parse(Constants.URL_SERVER_PROXY),
            "api/v2"
    )

    /**
     * Application context from init; while it is null, getPackageName sends "", updateUserInfo
     * does not save, and failure messages fall back to "".
     */
    private var context: Context? = null
    /**
     * Every enqueued call passes through intercept on an OkHttp worker thread before
     * RequestCallback sees the response.
     */
    private var client = OkHttpClient.Builder()
        .addInterceptor(::intercept)
        .sslSocketFactory(HttpsUtils.getSSLSocketFactory(), HttpsUtils.getX509TrustManager())
        .hostnameVerifier(HttpsUtils.getHostnameVerifier())
        .build()
    /**
     * Listener callbacks and user-info merges are posted here, so they run on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Cached user of the current session; the getters below turn null fields into defaults such as
     * -1, "", 0 or false.
     */
    private var userInfo = UserInfoBean()
    /**
     * Atomic because intercept writes it on OkHttp threads while RequestCallback and load write it
     * on the main thread; "" means no token, and buildRequest then sends no Authorization header.
     */
    private var accessToken = AtomicReference("")

    /**
     * Negative codes passed to onFailed for local failures, kept apart from server status_code
     * values: INVALID when X-Body is missing or parses to null, SERVER_ERROR for non-2xx HTTP or
     * any exception while handling, EXCEPTION for network IOExceptions.
     */
    const val INVALID = -1
    const val SERVER_ERROR = -2
    const val EXCEPTION = -3

    /**
     * For a call that is not canceled, RequestCallback reports through these methods on the main
     * thread: a 200 status goes to onSuccess, a TOKEN_ERRORS status to onLoginRequired, anything
     * else to onFailed.
     */
    interface RequestListener<T: BaseJsonResponse> {
        fun onSuccess(resp: T)
        fun onLoginRequired()
        fun onFailed(code: Int, message: String?)
    }

    /**
     * clazz is the full generic type that Gson uses to parse X-Body into T; T itself is erased at
     * runtime, so clazz must match the listener's type.
     */
    class RequestCallback<T: BaseJsonResponse>(private val handler: Handler,
                                               private val listener: RequestListener<T>,
                                               private val clazz: Type) : Callback {
        /**
         * Canceled calls end here silently; other network failures report EXCEPTION. When the
         * device still reports a connection, ReplaceDomainHelper.instance.getClientStaticRequest()
         * is called first.
         */
        override fun onFailure(call: Call, e: IOException) {
            e.printStackTrace()
            LogUtil.e("hcl", "e==${e.message}")
            handler.post {
                if (!call.isCanceled()) {
                    LogUtil.e(TAG, "on failure, message: " + (e.message ?: ""))
                    // context here is ApiProxy's application context; this nested class can read
                    // it because ApiProxy is an object.
                    if (NetWorkUtils.isConnected(context)) {
                        ReplaceDomainHelper.instance.getClientStaticRequest()
                    }
                    listener.onFailed(EXCEPTION, context?.getString(R.string.request_failed) ?: "")
                }
            }
        }

        /**
         * Runs on an OkHttp thread; all parsing and listener calls are posted to the main thread.
         */
        override fun onResponse(call: Call, response: Response) {
            // Header names only, so tokens and form fields stay out of the log
            LogUtil.d("cc_test", "url request: ${call.request().url}, header: ${call.request().headers.names()} response: $response, ${response.header(X_BODY)}")
            LogUtil.e("hcl", "header:authorization==${call.request().headers[AUTHORIZATION] != null}" + "response.header==${response.header(AUTHORIZATION) != null}")
            handler.post {
                try {
                    // The token is stored before the cancel and status checks, so a token sent by
                    // the server is kept even when the call was canceled or failed.
                    response.header(AUTHORIZATION)?.let {
                        accessToken.set(it)
                    }
                    val gson = Gson()
                    // Only intercept sets X-User-Info, after a successful auto-login; the user
                    // data is merged before the retried request's own result is handled.
                    if (response.header(X_USER_INFO) != null) {
                        val userInfo: UserInfoBean? = response.header(X_USER_INFO)?.let {
                            val type = object : TypeToken<UserInfoBean?>() {}.type
                            gson.fromJson(it, type)
                        }
                        userInfo?.let {
                            updateUserInfo(it)
                        }
                    }
                    // A canceled call still updates the token and user info above but reaches no
                    // listener method.
                    if (!call.isCanceled()) {
                        if (response.isSuccessful) {
                            // A missing X-Body header leaves resp null and ends in
                            // onFailed(INVALID).
                            val resp: T? = response.header(X_BODY)?.let {
                                gson.fromJson<T>(it, clazz)
                            }

                            if (resp != null) {
                                when (resp.status_code) {
                                    200 -> {
                                        // For USER_INFO_REQUESTS paths the same body is parsed a
                                        // second time as BaseDataResponse<UserInfoBean> and merged
                                        // before onSuccess, so getters called from the listener
                                        // already see the new values.
                                        if (call.request().header(X_USER_INFO_REQUEST) == "true") {
                                            val data = response.header(X_BODY)?.let {
                                                val type = object : TypeToken<BaseDataResponse<UserInfoBean>?>() {}.type
                                                gson.fromJson<BaseDataResponse<UserInfoBean>>(
                                                        it,
                                                        type
                                                )
                                            }
                                            data?.data?.let {
                                                updateUserInfo(it)
                                            }
                                        }
                                        listener.onSuccess(resp)
                                    }
                                    in TOKEN_ERRORS -> {
                                        listener.onLoginRequired()
                                    }
                                    else -> {
                                        listener.onFailed(resp.status_code, resp.message)
                                    }
                                }
                            } else {
                                listener.onFailed(INVALID, "Invalid Response")
                            }
                        } else {
                            listener.onFailed(
                                SERVER_ERROR,
                                "Server Error"
                            )
                        }
                    }
                }catch (e: Exception) {
                    listener.onFailed(
                        SERVER_ERROR,
                        "Server Protocol Error"
                    )
                    LogUtil.e(TAG, "onResponse: exception " + e.message)
                }
            }
            // Only headers are read above; the body is closed here.
            response.close()
        }
    }

    /**
     * The request is tagged with a WeakReference to the caller's context so cancelAll can match
     * calls without the queue holding that context alive. The returned Call lets the caller cancel
     * just this request.
     */
    private fun <T: BaseJsonResponse> post(context: Context, path: String, params: Map<String, Any>, listener: RequestListener<T>, clazz: Type = BaseJsonResponse::class.java): Call {
        val request = buildRequest(path, params, WeakReference(context))
        val call = client.newCall(request)
        call.enqueue(RequestCallback(handler, listener, clazz))
        return call
    }

    /**
     * Stores the application context rather than the given one, so it outlives activities, then
     * restores the saved session; call this before any request.
     */
    fun init(context: Context) {
        this.context = context.applicationContext
        load(context)
    }

    /**
     * The password goes through MD5Utils.md5 before being sent; LOGIN is in USER_INFO_REQUESTS, so
     * the returned user is merged into userInfo on success.
     */
    fun login(context: Context, account: String, password: String, listener: RequestListener<BaseDataResponse<UserInfoBean>>): Call {
        val params = mutableMapOf<String, Any>()
        params["account"] = account
        params["password"] = MD5Utils.md5(password)
        // The anonymous TypeToken subclass keeps the generic argument that Gson needs, because the
        // listener's T is erased.
        val clazz = object : TypeToken<BaseDataResponse<UserInfoBean?>?>() {}.type
        return post(context, LOGIN, params, listener, clazz)
    }

    fun getUserInfo(context: Context, listener: RequestListener<BaseDataResponse<UserInfoBean>>): Call {
        val clazz = object : TypeToken<BaseDataResponse<UserInfoBean?>?>() {}.type
        return post(context, USER_INFO, mutableMapOf(), listener, clazz)
    }

    /**
     * A null or empty password or inviterCode is left out of the form rather than sent blank.
     */
    fun bindEmail(context: Context,
                  email: String,
                  password: String?,
                  inviterCode: String?,
                  listener: RequestListener<BaseDataResponse<UserInfoBean>>): Call {
        val params = mutableMapOf<String, Any>()
        params["email"] = email
        password?.takeIf { it.isNotEmpty() }?.let {
            params["password"] = MD5Utils.md5(it)
        }
        inviterCode?.takeIf { it.isNotEmpty() }?.let {
            params["inviter"] = it
        }
        val clazz = object : TypeToken<BaseDataResponse<UserInfoBean>?>() {}.type
        return post(context, BIND_EMAIL, params, listener, clazz)
    }

    fun bindInviterCode(context: Context,
                        inviterCode: String,
                        listener: RequestListener<BaseDataResponse<UserInfoBean>>) : Call {
        val clazz = object: TypeToken<BaseDataResponse<UserInfoBean?>?>(){}.type
        val params = mutableMapOf<String, Any>()
        params["inviter"] = inviterCode
        return post(context, BIND_INVITER_CODE, params, listener, clazz)
    }

    /**
     * Only a null old password is omitted; an empty string is still hashed and sent, unlike in
     * bindEmail.
     */
    fun resetPassword(context: Context, newPassword: String, password: String?, listener: RequestListener<BaseDataResponse<UserInfoBean>>): Call {
        val params = mutableMapOf<String, Any>()
        params["new_password"] = MD5Utils.md5(newPassword)
        password?.let {
            params["password"] = MD5Utils.md5(it)
        }
        val clazz = object: TypeToken<BaseDataResponse<UserInfoBean?>?>(){}.type
        return post(context, RESET_PASSWORD, params, listener, clazz)
    }

    fun forgotPassword(context: Context, email: String, listener: RequestListener<BaseJsonResponse>): Call {
        val params = mutableMapOf<String, Any>()
        params["email"] = email
        return post(context, FORGOT_PASSWORD, params, listener)
    }

    fun resetPasswordByEmail(context: Context,
                             email: String,
                             code: String,
                             newPassword: String,
                             listener: RequestListener<BaseDataResponse<UserInfoBean>>): Call {
        val params = mutableMapOf<String, Any>()
        params["email"] = email
        params["verify_code"] = code
        params["new_password"] = MD5Utils.md5(newPassword)
        val clazz = object: TypeToken<BaseDataResponse<UserInfoBean?>?>(){}.type
        return post(context, RESET_PASSWORD_BY_EMAIL, params, listener, clazz)
    }

    /**
     * user_id is -1 when no user id is known.
     */
    fun getDomesticServer(context: Context, listener: RequestListener<BaseDataResponse<List<ServerInfoData>>>): Call {
        val clazz = object: TypeToken<BaseDataResponse<List<ServerInfoData?>?>?>(){}.type
        val params = mutableMapOf<String, Any>()
        params["user_id"] = getUserId()
        return post(context, NODE_SERVER, params, listener, clazz)
    }

    fun connectNode(context: Context, serverId: Int, listener: RequestListener<BaseDataResponse<ConnectNodeResponse>>): Call {
        val clazz = object: TypeToken<BaseDataResponse<ConnectNodeResponse?>?>(){}.type
        val params = mutableMapOf<String, Any>()
        params["user_id"] = getUserId()
        params["server_id"] = serverId
        return post(context, CONNECT_NODE, params, listener, clazz)
    }

    /**
     * startId and setMealId are sent only when non-null; oper_type is always sent.
     */
    fun getCoupon(
            context: Context,
            operType: Int,
            startId: String?,
            setMealId: Int?,
            listener: RequestListener<CouponResponse>
    ) : Call {
        val params = mutableMapOf<String, Any>()
        startId?.let { params["gift_start_coupon_id"] = it }
        setMealId?.let { params["setmeal_id"] = it }
        params["oper_type"] = operType
        return post(context, COUPONS, params, listener, CouponResponse::class.java)
    }

    fun getOrderList(context: Context, listener: RequestListener<BaseDataResponse<List<OrderData>>>): Call {
        val clazz = object: TypeToken<BaseDataResponse<List<OrderData?>?>?>(){}.type
        val params = mutableMapOf<String, Any>()
        params["oper_type"] = 2
        return post(context, MY_ORDER, params, listener, clazz)
    }

    fun cancelOrder(context: Context, orderId: Int, listener: RequestListener<BaseJsonResponse>): Call {
        val params = mutableMapOf<String, Any>()
        params["id"] = orderId
        val type = BaseJsonResponse::class.java
        return post(context, CANCEL_ORDER, params, listener, type)
    }

    fun getSetMeal(context: Context, listener: RequestListener<SetMealResponse>):Call {
        val type = SetMealResponse::class.java
        val params = mutableMapOf<String, Any>()

        return post(context, SET_MEAL, params, listener, type)
    }

    /**
     * price is sent as the given string, unchanged; coupon_id is added only when couponId is
     * non-null, and scene is fixed at 1.
     */
    fun createOrder(
            context: Context,
            setMealId: Int,
            price: String,
            payChannel: String,
            couponId: Int?,
            isProxyPaid: Int,
            listener: RequestListener<CreateOrderResponse>
    ): Call {
        val params = mutableMapOf<String, Any>()
        params["user_id"] = getUserId()
        params["setmeal_id"] = setMealId
        params["pay_amt"] = price
        params["scene"] = 1
        params["out_channel"] = payChannel
        params["is_proxy_paid"] = isProxyPaid
        couponId?.let {
            params["coupon_id"] = it
        }
        val type = CreateOrderResponse::class.java
        return post(context, PAY_APPLY, params, listener, type)
    }

    /**
     * listId is optional and sent as "listid" only when non-null; the other purchase fields are
     * always sent.
     */
    fun googlePayVerify(
            context: Context,
            listId: String?,
            price: String,
            purchaseToken: String,
            productId: String,
            orderNum: String,
            listener: RequestListener<BaseJsonResponse>
    ): Call {
        val params = mutableMapOf<String, Any>()
        params["user_id"] = getUserId()
        listId?.let {
            params["listid"] = it
        }
        params["purchase_token"] = purchaseToken
        params["product_id"] = productId
        params["pay_amt"] = price
        params["google_order_no"] = orderNum
        val type = BaseJsonResponse::class.java
        return post(context, GOOGLE_PAY_VERIFY, params, listener, type)
    }

    /**
     * Same optional "listid" rule as googlePayVerify, with only the store order number added.
     */
    fun googlePayBindOrder(context: Context,
                           listId: String?,
                           orderNum: String,
                           listener: RequestListener<BaseJsonResponse>): Call {
        val params = mutableMapOf<String, Any>()
        params["user_id"] = getUserId()
        listId?.let {
            params["listid"] = it
        }
        params["google_order_no"] = orderNum
        val type = BaseJsonResponse::class.java
        return post(context, GOOGLE_PAY_BIND_ORDER, params, listener, type)
    }

    /**
     * No request-specific fields; the server gets the common device fields and the Authorization
     * header.
     */
    fun getLoginDevices(context: Context, listener: RequestListener<BaseDataResponse<List<LoginDeviceInfoData>>>): Call {
        val type = object: TypeToken<BaseDataResponse<List<LoginDeviceInfoData?>?>?>(){}.type
        val params = mutableMapOf<String, Any>()
        return post(context, GET_LOGIN_DEVICES, params, listener, type)
    }

    fun getConfig(context: Context, listener: RequestListener<BaseDataResponse<ConfigResponse>>): Call {
        val type = object: TypeToken<BaseDataResponse<ConfigResponse?>?>(){}.type
        val params = mutableMapOf<String, Any>()
        params["user_id"] = getUserId()
        return post(context, CONFIG, params, listener, type)
    }

    /**
     * noticeType is passed through as given, together with the current user_id.
     */
    fun getNotice(context: Context, noticeType: Int, listener: RequestListener<BaseDataResponse<List<GetNoticeData>>>): Call {
        val type = object: TypeToken<BaseDataResponse<List<GetNoticeData?>?>?>(){}.type
        val params = mutableMapOf<String, Any>()
        params["user_id"] = getUserId()
        params["notice_type"] = noticeType
        return post(context, GET_NOTICE, params, listener, type)
    }

    fun refreshNode(context: Context, serverId: Int, listener: RequestListener<BaseDataResponse<RefreshNodeData>>): Call {
        val type = object: TypeToken<BaseDataResponse<RefreshNodeData?>?>(){}.type
        val params = mutableMapOf<String, Any>()
        params["user_id"] = getUserId()
        params["server_id"] = serverId
        return post(context, REFRESH_NODE, params, listener, type)
    }

    /**
     * listId is required here, unlike the optional listid of the purchase calls.
     */
    fun getOrder(context: Context, listId: String, listener: RequestListener<BaseDataResponse<PayOrderData>>): Call {
        val type = object: TypeToken<BaseDataResponse<PayOrderData?>?>(){}.type
        val params = mutableMapOf<String, Any>()
        params["user_id"] = getUserId()
        params["listid"] = listId
        return post(context, GET_ORDER, params, listener, type)
    }

    /**
     * The image name is sent only when fileName is non-null and non-empty; the "type" form field
     * is the type argument, not clazz.
     */
    fun commitFeedback(context: Context, type: Int, advise: String, contact: String, fileName: String?, listener: RequestListener<BaseJsonResponse>): Call {
        val clazz = BaseJsonResponse::class.java
        val params = mutableMapOf<String, Any>()
        params["user_id"] = getUserId()
        params["type"] = type
        params["advise"] = advise
        params["contact"] = contact
        fileName?.takeIf { it.isNotEmpty() }?.let {
            params["image"] = it
        }
        return post(context, FEEDBACK_COMMIT, params, listener, clazz)
    }

    /**
     * No user_id is sent; the user is known only through the common device fields and the
     * Authorization header.
     */
    fun reportConnectionState(context: Context, serverId: Int, status: Int, listener: RequestListener<BaseJsonResponse>): Call {
        val clazz = BaseJsonResponse::class.java
        val params = mutableMapOf<String, Any>()
        params["server_id"] = serverId
        params["status"] = status
        return post(context, REPORT_CONNECTION_STATE, params, listener, clazz)
    }

    /**
     * SIGN is in USER_INFO_REQUESTS, so a 200 response refreshes userInfo such as the sign flags.
     */
    fun dailySign(context: Context, listener: RequestListener<BaseDataResponse<UserInfoBean>>): Call {
        val clazz = object: TypeToken<BaseDataResponse<UserInfoBean?>?>(){}.type
        return post(context, SIGN, mutableMapOf(), listener, clazz)
    }

    /**
     * Cancels queued and running calls whose tagged context equals the given one; each canceled
     * call then reaches onFailure with isCanceled true and is not reported. Calls whose context
     * was already collected hold null and are left alone. The cast holds because every call
     * enqueued through post is tagged with a WeakReference.
     */
    fun cancelAll(context: Context) {
        val cancelCall = { call: Call ->
            val weakRef = call.request().tag() as WeakReference<*>
            if (weakRef.get() == context) {
                call.cancel()
            }
        }
        client.dispatcher.queuedCalls().forEach(cancelCall)
        client.dispatcher.runningCalls().forEach(cancelCall)
    }

    private fun getPackageName(): String {
        return context?.packageName ?: ""
    }

    /**
     * Returns -1 when userInfo has no id; save and intercept treat values <= 0 as no user.
     */
    fun getUserId(): Long {
        LogUtil.e("hcl", "userInfo.id==${userInfo.id}")
        return userInfo.id ?: -1
    }

    /**
     * Returns "" when digital_id is null or negative; 0 gives "0".
     */
    fun getDigitalId(): String {
        return if ((userInfo.digital_id ?: -1) >= 0) {
            "${userInfo.digital_id}"
        } else ""
    }

    fun getEmail(): String {
        return userInfo.email ?: ""
    }

    fun getShareUrl(): String {
        return userInfo.share_url ?: ""
    }

    fun getTelegramUrl(): String {
        return userInfo.telegram_url ?: ""
    }

    fun getWelfareNet(): String {
        return userInfo.welfare_net ?: ""
    }

    fun isPasswordSet(): Boolean {
        return userInfo.pwd_set ?: false
    }

    /**
     * True when the member level is 2 and the set meal has not expired
     */
    fun isVip(): Boolean {
        return if (userInfo.level == 2 && !DateUtil.isExpired(userInfo.setmeal_expired_at ?: "")) true else false
    }

    /**
     * Return total pay times, 0 when not set
     */
    fun getPayTimes(): Int {
        return userInfo.pay_times ?:0
    }

    /**
     * Epoch seconds from parseDateTime, or 0 when the expiry is missing or unparsable.
     */
    fun getVipExpiredAt(): Long {
        return parseDateTime(userInfo.setmeal_expired_at ?: "")
    }

    /**
     * Already expired values are clamped to 0 instead of going negative.
     */
    fun getVipDurationLeave(): Long /* By Second */ {
        return (DateUtil.getDurationSinceNow(getVipExpiredAt()) / 1000).coerceAtLeast(0)
    }

    /**
     * Uses getExpiredAt, the later of the VIP and trial expiry, so a running VIP period hides an
     * expired trial.
     */
    fun hasExpired(): Boolean {
        return DateUtil.getDurationSinceNow(getExpiredAt()) <= 0
    }

    /**
     * True when no trial expiry is known (0 from a missing or unparsable date) or when
     * DateUtil.getDurationSinceNow reports time left before it.
     */
    fun canTry(): Boolean {
        val trialExpiredAt = getTrialExpiredAt()
        return trialExpiredAt <= 0 || DateUtil.getDurationSinceNow(trialExpiredAt) > 0
    }

    fun getInviteCode(): String {
        return userInfo.invite_code ?: ""
    }

    /**
     * 被邀请人填写的邀请码
     */
    fun getInviter(): String {
        return userInfo.inviter ?: ""
    }

    /**
     * 专属分享码
     */
    fun getShareInvite(): String {
        return userInfo.share_inviter ?: ""
    }

    fun getInviterId(): Long {
        return userInfo.inviter_id ?: -1
    }

    fun getTrialExpiredAt(): Long {
        return parseDateTime(userInfo.expired_at ?: "")
    }

    /**
     * The VIP time wins only if it is set and later: VIP 1700, trial 1600 gives 1700; VIP 0, trial
     * 1600 gives 1600; VIP 1500, trial 1600 gives 1600.
     */
    fun getExpiredAt(): Long {
        val vipExpiredEpoch = getVipExpiredAt()
        val trialExpiredAt = getTrialExpiredAt()
        return if (vipExpiredEpoch > 0 && vipExpiredEpoch > trialExpiredAt)
            vipExpiredEpoch else trialExpiredAt
    }

    fun getLiveDuration(): Long {
        return userInfo.live_duration ?: 0
    }

    fun getCreatedAt(): Long {
        return parseDateTime(userInfo.created_at ?: "")
    }

    fun getCanSign(): Boolean {
        return userInfo.can_sign ?: false
    }
    fun getHasSign(): Boolean {
        return userInfo.has_sign ?: false
    }
    /**
     * Prefers a non-empty email, then a positive digital_id; a null digital_id becomes "-1",
     * parses to -1 and yields null.
     */
    fun getAccountName(): String? {
        var name = userInfo.email ?: ""
        if (name.isNotEmpty()) {
            return name
        }
        name = "${userInfo.digital_id ?: -1}"
        return if (name.toLong() > 0) name else null
    }

    fun getToken(): String {
        return accessToken.get()
    }

    /**
     * Application interceptor on an OkHttp thread. ResponseBody.string() consumes the body, so its
     * text is copied into X-Body and RequestCallback reads only headers.
     */
    private fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        val request = chain.request()
        var response = chain.proceed(request)
        if (response.isSuccessful) {
            val body = response.body?.string() ?: ""
            // The body may hold any text (non-ASCII, newlines), which addHeader refuses.
            response = response.newBuilder().headers(response.headers.newBuilder().addUnsafeNonAscii(X_BODY, body).build()).build()
            // A body that is not a JSON object gives -1, which is not a token error.
            val errCode = parseJson(body)?.optInt("status_code", -1) ?: -1
            if (errCode in TOKEN_ERRORS) {
                accessToken.set("")
                // Only accounts without a password are logged in again automatically; password
                // accounts keep the token-error response and get onLoginRequired.
                if (!isPasswordSet()) {
                    val autoParams = mutableMapOf<String, Any>()
                    val userId = getUserId()
                    // user_id is sent only when positive; otherwise the server gets the device
                    // fields alone.
                    if (userId > 0) {
                        autoParams["user_id"] = userId
                    }
                    // chain.proceed hands the request to later interceptors, so this auto-login
                    // does not re-enter intercept. The token was cleared above, so buildRequest
                    // adds no Authorization header.
                    val autoResp = chain.proceed(buildRequest(AUTO_LOGIN, autoParams))
                    if (autoResp.isSuccessful) {
                        val accessToken = autoResp.header(AUTHORIZATION)
                        if (accessToken != null) {
                            val json = parseJsonResponse(autoResp)
                            if (json != null) {
                                val statusCode = json.optInt("status_code")
                                val data = json.optJSONObject("data")
                                // Both a 200 status and a data object are required; otherwise the
                                // original token-error response is returned and the token stays
                                // empty.
                                if (statusCode == 200 && data != null) {
                                    this.accessToken.set(accessToken)
                                    response.body?.close()
                                    // The original request is resent as built, with the same sign
                                    // and timestamp; header() replaces its old Authorization value
                                    // with the new token.
                                    val newResp = chain.proceed(
                                            request.newBuilder()
                                                    .header(AUTHORIZATION, accessToken)
                                                    .build()
                                    )
                                    val newBody = newResp.body?.string() ?: ""
                                    // X-User-Info carries the auto-login data so RequestCallback
                                    // merges it. The retry's HTTP status is not checked here; a
                                    // non-2xx retry becomes SERVER_ERROR in the callback.
                                    response = newResp.newBuilder()
                                            .headers(newResp.headers.newBuilder()
                                                    .addUnsafeNonAscii(X_USER_INFO, data.toString())
                                                    .addUnsafeNonAscii(X_BODY, newBody)
                                                    .build())
                                            .build()
                                }
                            }
                        }
                    }
                    // Runs whether or not the login succeeded; the body may already have been read
                    // by parseJsonResponse.
                    autoResp.close()
                }

            }
        }
        return response
    }

    /**
     * Merges through UserInfoBean.updateFrom, then persists when init has set a context.
     */
    private fun updateUserInfo(info: UserInfoBean) {
        userInfo.updateFrom(info)
        context?.let {
            save(it)
        }
    }

    /**
     * Every value is sent as toString(). The sign covers all parameters, common ones included, but
     * not the sign field itself, so any field added after signing would not be covered.
     */
    private fun buildRequest(path: String, params: Map<String, Any>, tag: Any? = null): Request {
        val extParams = appendCommonParams(params)
        val builder = FormBody.Builder()
        for (entry in extParams.entries) {
            builder.add(entry.key, entry.value.toString())
        }
        val sign = MD5Utils.sign(StringUtils.getParamSrc(extParams))
        builder.add("sign", sign)
        baseUri = Uri.withAppendedPath(Uri.parse(Constants.URL_SERVER_PROXY), "api/v2")
        val url = Uri.withAppendedPath(baseUri, path).toString()
        val request = Request.Builder()
            .url(url)
            .post(builder.build())
            .tag(tag)
        val token = accessToken.get()
        if (token != "") {
            request.addHeader(AUTHORIZATION, token)
        }
        if (path in USER_INFO_REQUESTS) {
            request.addHeader(X_USER_INFO_REQUEST, "true")
        }

        return request.build()
    }

    /**
     * Works on a copy, so the caller's map is unchanged; common keys overwrite same-named keys
     * from the caller.
     */
    private fun appendCommonParams(params: Map<String, Any>): Map<String, Any> {
        val extParams = params.toMutableMap()
        extParams["platform"] = 1
        if ("119" == Constants.EXTEND_SOURCE) {
            extParams["app_name"] = "freewall"
        } else {
            extParams["app_name"] = "bluerabbit"
        }
        extParams["app_version"] = "040305"
        extParams["device_id"] = UdidHelper.udid
        extParams["udid"] = UdidHelper.udid
        extParams["channel_type"] = Constants.CHANNEL_TYPE
        extParams["device_name"] = Build.MODEL
        extParams["vendor"] = Build.BRAND
        extParams["extend_source"] = Constants.EXTEND_SOURCE
        extParams["package"] = getPackageName()
        // Epoch seconds as a string, so the sign changes from one second to the next.
        extParams["timestamp"] = (System.currentTimeMillis() / 1000).toString()

        return extParams
    }

    /**
     * Consumes the response body; a null body becomes "" and, like any JSON or IO error, yields
     * null.
     */
    private fun parseJsonResponse(response: okhttp3.Response): JSONObject? {
        return try {
            val body = response.body?.string()
            JSONObject(body ?: "")
        } catch (e: JSONException) {
            null
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Returns null for text that is not a JSON object, such as "" or a JSON array.
     */
    fun parseJson(str: String): JSONObject? {
        try {
            return JSONObject(str)
        } catch (e: JSONException) {
        }
        return null
    }

    /**
     * Keys are removed when their value is absent, so values from an earlier session do not
     * survive. password_set and access_token are kept only when a positive id or an email exists:
     * id -1 with email "" removes the token even if one is held. A null digital_id leaves the
     * stored value untouched.
     */
    private fun save(context: Context) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor = preferences.edit()
        val userId = getUserId()
        LogUtil.e("hcl", "save user_id==${userId}")
        if (userId > 0) {
            editor.putLong("user_id", userId)
        } else {
            editor.remove("user_id")
        }
        userInfo.digital_id?.let {
            if (it > 0) {
                editor.putLong("digital_id", it)
            } else {
                editor.remove("digital_id")
            }
        }
        val email = getEmail()
        if (email.isNotEmpty()) {
            editor.putString("email", email)
        } else {
            editor.remove("email")
        }
        val set = isPasswordSet()
        if (userId <= 0 && email.isEmpty()) {
            editor.remove("password_set")
        } else {
            editor.putBoolean("password_set", set)
        }
        val token = accessToken.get()
        if ((userId <= 0 && email.isEmpty()) || token == "") {
            editor.remove("access_token")
        } else {
            editor.putString("access_token", token)
        }
        editor.apply()
    }

    /**
     * Preferences count as empty when there is no positive user_id and no email; only then is the
     * database read. A digital_id that was never saved is read as -1.
     */
    private fun load(context: Context) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(context)
        val userId = preferences.getLong("user_id", -1)
        val email = preferences.getString("email", "") ?: ""
        if (userId <= 0 && email.isEmpty()) {
            // nothing saved in preferences, load from db
            loadFromDB(context)
        } else {
            if (userId > 0) {
                userInfo.id = userId
            }
            accessToken.set(preferences.getString("access_token", ""))
            userInfo.digital_id = preferences.getLong("digital_id", -1)
            userInfo.email = email
            userInfo.pwd_set = preferences.getBoolean("password_set", false)
        }
    }

    /**
     * Takes the first stored account. Its user_id field is stored as the email, and pwd_set is set
     * true, so intercept will not auto-login this account. save then writes preferences, so the
     * next load uses them instead of the database.
     */
    private fun loadFromDB(context: Context) {
        val accounts = DatabaseManager.accountManager.currentAccountAll
        if (!accounts.isNullOrEmpty()) {
            val account = accounts[0]
            userInfo.email = account.user_id
            userInfo.pwd_set = true
            accessToken.set(account.access_token)
            save(context)
        }
    }

    /**
     * Converts the Date from DateUtil.parseTime to epoch seconds; 0 when parseTime returns null.
     */
    private fun parseDateTime(dt: String): Long {
        val time = DateUtil.parseTime(dt)
        return time?.let {
            it.time / 1000
        } ?: 0
    }
}

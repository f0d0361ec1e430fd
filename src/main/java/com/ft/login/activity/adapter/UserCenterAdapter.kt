/*
 * Builds the user-center screen as a RecyclerView list: one account header at position 0, followed
 * by menu rows built once in init. Rows that depend on configuration appear only when the matching
 * ConfigsHelper or ApiProxy value is non-empty. Header buttons and row taps both go to one
 * OnClickAtItemListener. Header buttons pass an action constant with null data, while rows pass
 * their adapter position with the row's StaticItemData. The header holder is cached so that
 * updateTime can refresh the expiry display without rebinding.
 */
package com.ft.login.activity.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ft.login.R
import com.ft.login.activity.helper.ConfigsHelper
import com.ft.login.activity.usercenter.StaticItemData
import com.ft.login.activity.viewholder.UserCenterViewHeaderHolder
import com.ft.login.api.ApiProxy
import com.ft.login.utils.ChannelUtil

class UserCenterAdapter(
    val context: Context,
    // 为 true 时，头部显示的 vip 到期时间先减去签到时长
    var showWithAnime: Boolean
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The view-type constants and the action codes are separate sets, so ITEM_TYPE_ITEM and
     * MY_COUPON can both be 1 without conflict.
     */
    companion object {
        val ITEM_TYPE_HEADER = 0
        val ITEM_TYPE_ITEM = 1
        /**
         * Header buttons send these codes as the position argument of onClickAt, and row entries
         * use them as their StaticItemData type.
         */
        val MY_COUPON = 1
        val MY_ORDER = 2

        // 全局代理设置
        val PROXY_SETTING = 3

        // 密码设置
        val PASSWORD_SETTING = 4

        val BIND_INVITE_CODE = 5

        // 加入群组
        val JOIN_GROUP = 6

        // 意见反馈
        val FEEDBACK = 7

        // 常见问题
        val FAQ = 8

        // 下载
        val DOWNLOAD = 9

        // 关于
        val ABOUT = 10

        // 切换账号
        val SWITCH_ACCOUNT = 11

        //绑定邮箱
        val BIND_EMAIL = 12

        val RECHARGE = 13

        val RENEW = 14


        // 在线客服
        val CONNECT_MANAGER = 15

        val TO_RATE = 16

        val DOWNLOADANDROID = 17

        val DOWNLOADIOS = 18

        val DOWNLOADPC = 19

        val DOWNLOADMAC = 20
    }

    /**
     * Stays null until setOnItemClickListener is called, and every click path uses ?. so taps
     * before then do nothing.
     */
    private var onItemClickListener: OnClickAtItemListener? = null

    /**
     * Holds only the rows below the header, so adapter position p shows itemList[p - 1].
     */
    private val itemList: MutableList<StaticItemData> = mutableListOf()

    /**
     * Set when the header is created and again whenever it is bound, so updateTime can reach it;
     * it is null until the header has been created.
     */
    private var headerHolder: UserCenterViewHeaderHolder? = null

    /**
     * The order of the adds is the display order. With every optional value empty, the list has
     * six rows (settings, password, invite code, feedback, FAQ, about), so the adapter shows seven
     * items.
     */
    init {
        // 全局代理设置
        itemList.add(
            StaticItemData(
                PROXY_SETTING,
                R.mipmap.icon_setting,
                context.getString(R.string.settings2)
            )
        )

        // 密码设置
        itemList.add(
            StaticItemData(
                PASSWORD_SETTING,
                R.mipmap.icon_password,
                context.getString(R.string.password_setting)
            )
        )
        // 绑定邀请码
        itemList.add(
            StaticItemData(
                BIND_INVITE_CODE,
                R.mipmap.icon_invite_code,
                context.getString(R.string.bind_invite_code),
                null,
                false,
                context.resources.getDimensionPixelOffset(R.dimen.dp_10)
            )
        )
        //去评价
        var rateText = ConfigsHelper.getAppGradeText()
        // The rate row needs both a grade URL and a grade text, and that text is used directly as
        // the title.
        if (ConfigsHelper.getAppGradeUrl().length > 0 && rateText.length > 0) {
            itemList.add(
                StaticItemData(
                    TO_RATE,
                    R.mipmap.icon_star,
                    rateText
                )
            )
        }
        if (ApiProxy.getTelegramUrl().isNotEmpty()) {
            itemList.add(
                StaticItemData(
                    JOIN_GROUP,
                    R.mipmap.icon_group,
                    context.getString(R.string.join_group)
                )
            )
        }
        // 意见反馈
        itemList.add(
            StaticItemData(
                FEEDBACK,
                R.mipmap.icon_feedback,
                context.getString(R.string.user_feedback)
            )
        )
        // 常见问题
        itemList.add(
            StaticItemData(
                FAQ,
                R.mipmap.icon_faq,
                context.getString(R.string.common_problem)
            )
        )
        // 下载
        var downloadTitle: Int = R.string.download_app
        var downloadIcon: Int = R.mipmap.icon_dowload
        // When user groups are enabled, all four download rows use the official-site icon, but
        // only the Android row takes the official-site title.
        if (ChannelUtil.isUserGroupEnabled()) {
            downloadTitle = R.string.official_site
            downloadIcon = R.mipmap.icon_official_site
        }
        // Each platform's download row is added only when that platform's URL is non-empty.
        if (ConfigsHelper.getDownloadAndroidUrl().isNotEmpty()) {
            itemList.add(
                StaticItemData(
                    DOWNLOADANDROID,
                    downloadIcon,
                    context.getString(downloadTitle)
                )
            )
        }
        if (ConfigsHelper.getDownloadIosUrl().isNotEmpty()) {
            itemList.add(
                StaticItemData(
                    DOWNLOADIOS,
                    downloadIcon,
                    context.getString(R.string.download_app_ios)
                )
            )
        }
        if (ConfigsHelper.getDownloadPcUrl().isNotEmpty()) {
            itemList.add(
                StaticItemData(
                    DOWNLOADPC,
                    downloadIcon,
                    context.getString(R.string.download_app_pc)
                )
            )
        }
        if (ConfigsHelper.getDownloadMacUrl().isNotEmpty()) {
            itemList.add(
                StaticItemData(
                    DOWNLOADMAC,
                    downloadIcon,
                    context.getString(R.string.download_app_mac)
                )
            )
        }


        if (ConfigsHelper.getConnectManagerUrl().length > 0) {
            itemList.add(
                StaticItemData(
                    CONNECT_MANAGER,
                    R.mipmap.service_icon,
                    context.getString(R.string.connect_manager)
                )
            )
        }
        // 关于
        itemList.add(
            StaticItemData(
                ABOUT,
                R.mipmap.icon_about,
                context.getString(R.string.about)
            )
        )
    }

    fun setOnItemClickListener(listener: OnClickAtItemListener) {
        onItemClickListener = listener
    }

    /**
     * The caller tells the two kinds of click apart by data: null means position holds a header
     * action constant, and non-null means it holds a list position.
     */
    interface OnClickAtItemListener {
        fun onClickAt(position: Int, data: StaticItemData?)
    }

    /**
     * Unlike onBindViewHolder, this passes the VIP expiry without subtracting the sign duration.
     * It does nothing if no header holder exists yet.
     */
    fun updateTime() {
        val holder = this.headerHolder
        if (holder != null) {
            holder.setExpiredTime(ApiProxy.getVipExpiredAt(), ApiProxy.getTrialExpiredAt())
        }
    }

    /**
     * Any view type other than ITEM_TYPE_ITEM inflates the header layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == ITEM_TYPE_ITEM) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_user_center_new, parent, false)
            return UserCenterViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_user_center_header, parent, false)
            val holder = UserCenterViewHeaderHolder(view)
            headerHolder = holder
            return holder
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (position == 0) {
            val viewHolder = holder as UserCenterViewHeaderHolder
            headerHolder = viewHolder
            viewHolder.setName(ApiProxy.getDigitalId())
            viewHolder.setEmail(ApiProxy.getEmail())
            // Example: with showWithAnime true, an expiry of 1000 and a sign duration of 100, the
            // header is bound with 900. A later updateTime call shows the full 1000.
            viewHolder.setExpiredTime(
                if (showWithAnime) ApiProxy.getVipExpiredAt() - ConfigsHelper.getSignDuration() else ApiProxy.getVipExpiredAt(),
                ApiProxy.getTrialExpiredAt()
            )
            // A new listener object is attached on each bind. Every header button forwards a fixed
            // action constant instead of a list position.
            viewHolder.setListener(object : UserCenterViewHeaderHolder.OnClickItemListener {
                override fun onClickBindEmail() {
                    onItemClickListener?.onClickAt(BIND_EMAIL, null)
                }

                override fun onClickSwitchAccount() {
                    onItemClickListener?.onClickAt(SWITCH_ACCOUNT, null)
                }

                override fun onClickRecharge() {
                    onItemClickListener?.onClickAt(RECHARGE, null)
                }

                override fun onClickRenew() {
                    onItemClickListener?.onClickAt(RENEW, null)
                }

                override fun onClickMyCouponLl() {
                    onItemClickListener?.onClickAt(MY_COUPON, null)
                }

                override fun onClickMyOrderLl() {
                    onItemClickListener?.onClickAt(MY_ORDER, null)
                }

            })
        } else {
            val viewHolder = holder as UserCenterViewHolder
            // Adapter position 3 maps to itemList[2], which is the invite-code row when no
            // optional rows come before it.
            val data = itemList[position - 1]
            viewHolder.setData(data)
            // The lambda captures the position at bind time and sends that position, not
            // data.type.
            viewHolder.itemView.setOnClickListener {
                onItemClickListener?.onClickAt(position, data)
            }
        }
    }

    override fun getItemViewType(position: Int): Int {
        if (position == 0) {
            return ITEM_TYPE_HEADER
        } else {
            return ITEM_TYPE_ITEM
        }
    }

    /**
     * The extra 1 counts the header.
     */
    override fun getItemCount(): Int {
        return itemList.size + 1
    }

    /**
     * Displays one menu row and remembers its StaticItemData so the row's type can be read back
     * later.
     */
    class UserCenterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val titleText: TextView = view.findViewById(R.id.tv_title)
        private val iconImageView: ImageView = view.findViewById(R.id.img_icon)
        private var data: StaticItemData? = null

        /**
         * Sets the title every time, but changes the icon only when iconId is above zero;
         * otherwise the image view keeps whatever it already shows.
         */
        fun setData(data: StaticItemData) {
            this.data = data
            titleText.text = data.title
            // 设置图标
            if (data.iconId > 0) {
                iconImageView.setImageResource(data.iconId)
            }
        }

        /**
         * Null until setData has run, and after that it returns the type of the last data bound to
         * this holder.
         */
        val type: Int?
            get() = if (data != null) {
                data!!.type
            } else {
                null
            }

    }
}

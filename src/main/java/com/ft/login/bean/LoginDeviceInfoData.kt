/*
 * Logged-in device record exposing its name and whether its udid matches this device.
 */
package com.ft.login.bean

import com.ft.login.utils.UdidHelper

class LoginDeviceInfoData {
    private val login_ip = ""
    private val udid = ""
    private val device_id = ""
    private val device_name = ""    //设备名称
    private val created_at = ""
    private val updated_at = ""

    fun getDisplayName(): String {
        return device_name
    }


    /**
     * Compares the stored udid with the UdidHelper.getUdid() result.
     */
    fun isCurrentDevice(): Boolean {
        return udid == UdidHelper.getUdid()
    }


}

/*
 * Produces a device identifier that persists in a file. The first call that finds it unset reads
 * the stored value and keeps it only if its CRC suffix checks out; otherwise it builds a new one
 * from hardware and system IDs and writes it back. getUdid and ensureUdid both go through ensure,
 * which does nothing once udid is non-empty. Without permission to read external storage nothing
 * is read or built, so udid stays empty and the next call tries again.
 */
package com.ft.login.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.github.shadowsocks.ShadowsocksApplication
import com.github.shadowsocks.utils.Constants
import java.io.File
import java.util.Locale

object UdidHelper {
    /**
     * Empty means not yet resolved; ensure treats any non-empty value as final.
     */
    internal var udid: String = ""

    fun getUdid(): String {
        synchronized(udid) {
            ensure()
            return udid
        }
    }

    fun ensureUdid() {
        synchronized(udid) {
            ensure()
        }
    }

    private fun ensure() {
        if (!TextUtils.isEmpty(udid)) return
        val ctx = ShadowsocksApplication.app
        if (!checkSelfPermission(ctx, Manifest.permission.READ_EXTERNAL_STORAGE)) return
        val uuidFileDirPath = DirectoryPath.getUUIDFileDir(ctx)
        val uuidFileDir = File(uuidFileDirPath)
        if (!uuidFileDir.exists()) uuidFileDir.mkdirs()
        val uuidFileName = DirectoryPath.getUUIDFileName()
        val uuidFile = File(uuidFileDir.absolutePath + File.separator + uuidFileName)
        if (uuidFile.exists()) {
            val rawUDID = FileUtilsUUID.getFileContent(uuidFile).trim()
            if (this@UdidHelper.verifyUdid(rawUDID))
                udid = rawUDID
        }
        if (TextUtils.isEmpty(udid)) {
            udid = this@UdidHelper.build()
            FileUtilsUUID.writeTxtToFile(udid, uuidFileDir.absolutePath, uuidFileName)
        }
    }

    private fun build(): String {
        val context = ShadowsocksApplication.app
        // IMEI and MAC fall back to empty strings, so a device without phone-state permission
        // still gets an ID from the remaining parts.
        val code = getImei(context) + mac + DeviceIdUtils.getAndroidID()
        val md5String = AbMd5.getMD5String(code.lowercase(Locale.US)).lowercase(Locale.US)
        return md5String + ByteUtil.getCRC((md5String + Constants.uuidkey).toByteArray())
    }

    // A valid udid is a 32-character MD5 followed by the CRC of that MD5 plus the key
    private fun verifyUdid(rawUDID: String): Boolean {
        // The 32 MD5 hex characters leave four for the CRC, so only a four-character CRC string
        // can match.
        return if (rawUDID.length == 36) {
            val md5str = rawUDID.substring(0, 32)
            val crc = rawUDID.substring(32)
            ByteUtil.getCRC((md5str + Constants.uuidkey).toByteArray()).equals(crc)
        } else {
            false
        }
    }

    private fun getImei(context: Context): String {
        if (!checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)) return ""
        return DeviceIdUtils.getIMEI(context) ?: ""
    }

    private val mac: String
        get() = DeviceIdUtils.getMacAddress() ?: ""

    private fun checkSelfPermission(context: Context, permission: String): Boolean {
        return (if (Build.VERSION.SDK_INT >= 23) ContextCompat.checkSelfPermission(context, permission) else ActivityCompat.checkSelfPermission(context, permission)) == PackageManager.PERMISSION_GRANTED
    }
}

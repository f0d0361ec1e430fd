/*
 * Typed get and set helpers over one private SharedPreferences file named after the package, the
 * same name VpnPreference passes to DPreference.
 */
package com.github.shadowsocks.utils

import android.content.Context
import android.content.SharedPreferences

import com.github.shadowsocks.ShadowsocksApplication

object AppSharePreferenceUtils {
    private val mPreferences : SharedPreferences = with(ShadowsocksApplication.getContext()) {
        getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE)
    }

    fun getInt(key:String,defaultValue:Int):Int{
        return mPreferences.getInt(key,defaultValue)
    }

    fun setInt(key:String,value:Int){
        // apply() updates memory at once and writes to disk in the background, so a following get
        // sees the new value.
        mPreferences.edit().putInt(key,value).apply()
    }

    fun getBoolean(key:String,defaultValue:Boolean):Boolean{
        return mPreferences.getBoolean(key,defaultValue)
    }

    fun setBoolean(key:String,value: Boolean){
        mPreferences.edit().putBoolean(key,value).apply()
    }

    /**
     * Nullable because SharedPreferences.getString is declared to return a nullable String.
     */
    fun getString(key:String,defaultValue:String):String?{
        return mPreferences.getString(key,defaultValue)
    }

    fun setString(key:String,value: String){
        mPreferences.edit().putString(key,value).apply()
    }
}

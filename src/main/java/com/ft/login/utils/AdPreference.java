/*
 * Persists ad settings and pending ad-event reports in one private SharedPreferences file named
 * AdPage, through a process-wide singleton. getInstance must be called first, because it stores
 * the context that every other method uses to reopen the file. saveAdPage and getAdPage round-trip
 * the page fields, and separate setters and getters hold the start, banner and interstitial type
 * codes. The behavior-report methods collect events per ad id as id|event,event strings inside a
 * string set until clearBehaviorReport removes them. Every write goes through apply, so it returns
 * before the data reaches disk.
 */
package com.ft.login.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ft.login.bean.AdPageData;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AdPreference {
    /**
     * Set by the constructor to the application context, so the singleton does not hold an
     * Activity.
     */
    private static Context mContext;
    private static AdPreference adPreference;

    private final static String PREFS_NAME = "AdPage";
    private final static String ID_KEY = "id";
    private final static String PIC_URL_KEY = "picUrl";
    private final static String LINK_URL_KEY = "linkUrl";
    private final static String DISPLAY_SECOND_KEY = "displaySecond";
    private final static String UPDATE_TIME_KEY = "updateTime";
    private final static String ACT_TYPE_KEY = "actType";
    private final static String TITLE_KEY = "title";
    private final static String CONTENT_KEY = "content";
    private final static String AD_TYPE_START_KEY = "adTypeOfStart";
    private final static String AD_TYPE_BANNER_KEY = "adTypeOfBanner";
    private final static String AD_FROM_INTERSTITIAL_KEY = "adFromOfInterstitial";
    private final static String AD_BEHAVIOR_KEY = "adBehavior";//广告行为


    private AdPreference(Context context) {
        AdPreference.mContext = context;
    }

    /**
     * The first call builds the instance from the argument's application context; later calls
     * return that same instance and ignore their argument.
     */
    public static AdPreference getInstance(Context context) {
        if (adPreference == null) {
            synchronized (AdPreference.class) {
                if (adPreference == null) {
                    adPreference = new AdPreference(context.getApplicationContext());
                }
            }
        }
        return adPreference;
    }

    /**
     * 保存广告
     */
    public void saveAdPage(AdPageData data) {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // Only non-zero numbers and non-empty strings are written, so a field missing from data
        // keeps the value from an earlier save instead of being cleared; clearAd is the way to
        // drop old values.
        if (data.getId() != 0) {
            editor.putInt(ID_KEY, data.getId());
        }
        /*图片链接地址*/
        if (data.getImg_url() != null && !data.getImg_url().equals(""))
            editor.putString(PIC_URL_KEY, data.getImg_url());
        /*点击后条转的链接*/
        if (data.getJump_url() != null && !data.getJump_url().equals(""))
            editor.putString(LINK_URL_KEY, data.getJump_url());
        /*广告展示的时长,倒计时*/
        if (data.getCountdown() != 0) {
            editor.putInt(DISPLAY_SECOND_KEY, data.getCountdown());
        }
        if (data.getUpdated_at() != null && !data.getUpdated_at().equals("")) {
            editor.putString(UPDATE_TIME_KEY, data.getUpdated_at());
        }
        if (data.getAct_type() != 0) {
            editor.putInt(ACT_TYPE_KEY, data.getAct_type());
        }

        if (data.getTitle() != null && !data.getTitle().equals(""))
            editor.putString(TITLE_KEY, data.getTitle());
        if (data.getContent() != null && !data.getContent().equals(""))
            editor.putString(CONTENT_KEY, data.getContent());
        editor.apply();

    }

    /**
     * Keys never saved come back as 0 or the empty string, so an id of 0 means no page was stored
     * with a non-zero id.
     */
    public AdPageData getAdPage() {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        AdPageData data = new AdPageData();
        data.setId(preferences.getInt(ID_KEY, 0));
        data.setImg_url(preferences.getString(PIC_URL_KEY, ""));
        data.setJump_url(preferences.getString(LINK_URL_KEY, ""));
        data.setCountdown(preferences.getInt(DISPLAY_SECOND_KEY, 0));
        data.setUpdated_at(preferences.getString(UPDATE_TIME_KEY, ""));
        data.setAct_type(preferences.getInt(ACT_TYPE_KEY, 0));
        data.setTitle(preferences.getString(TITLE_KEY, ""));
        data.setContent(preferences.getString(CONTENT_KEY, ""));
        return data;
    }

    /**
     * 清空广告
     */
    public void clearAd() {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        // clear removes every key in the AdPage file, including the type codes and pending
        // behavior reports, not only the page fields.
        editor.clear();
        editor.apply();
    }

    /**
     * 保存Banner广告展示类型
     */
    public void saveAdTypeOfBanner(int type) {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(AD_TYPE_BANNER_KEY, type);
        editor.apply();
    }

    /**
     * Returns -1 when no banner type was saved or after clearAd; the other type getters use the
     * same default.
     */
    public int getAdTypeOfBanner() {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(AD_TYPE_BANNER_KEY, -1);
    }

    /**
     * 保存开屏广告类型
     */
    public void saveAdTypeOfStart(int type) {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(AD_TYPE_START_KEY, type);
        editor.apply();
    }

    public void saveAdFromOfInterstitial(int from) {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt(AD_FROM_INTERSTITIAL_KEY, from);
        editor.apply();
    }

    public int getAdFromOfInterstitial() {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(AD_FROM_INTERSTITIAL_KEY, -1);
    }

    public int getAdTypeOfStart() {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return preferences.getInt(AD_TYPE_START_KEY, -1);
    }

    /**
     * 保存广告行为
     */
    public void saveAdBehaviorReport(int ad_id, String event) {
        // Events for one ad share a single set entry: saving (7, show) stores 7|show, then saving
        // (7, click) replaces it with 7|show,click. The prefix includes the separator, so id 7
        // never matches an entry for 17 or 70.
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Set<String> adEventsSet = preferences.getStringSet(AD_BEHAVIOR_KEY, null);
        if (adEventsSet == null) {
            adEventsSet = new HashSet<>();
        } else {
            // the set returned by SharedPreferences must not be modified in place
            adEventsSet = new HashSet<>(adEventsSet);
        }

        //查找是否已经保存了此id,并获取对应的字符串
        String targetStr = null;
        Iterator<String> iterator = adEventsSet.iterator();
        while (iterator.hasNext()) {
            String eventStr = iterator.next();
            if (eventStr.startsWith(ad_id + "|")) {
                targetStr = eventStr;
                break;
            }
        }
        String tempEventsStr = "";
        if (targetStr != null) {   //已有此ad_id对应的字符串，去出来，拼接在其他事件后
            adEventsSet.remove(targetStr);
            tempEventsStr = targetStr + "," + event;
        } else {
            tempEventsStr = ad_id + "|" + event;
        }
        // Set entries are whole strings, so the old entry is removed and the extended one added,
        // and the whole copied set is written back under the same key.
        adEventsSet.add(tempEventsStr);

        editor.putStringSet(AD_BEHAVIOR_KEY, adEventsSet);
        editor.apply();
    }

    /**
     * Each event goes through its own read-modify-write; apply updates the in-memory preferences
     * at once, so later iterations see the earlier ones.
     */
    public void saveAdBehaviorReport(List<AdEvents> adEvents) {
        for (AdEvents adEvent : adEvents) {
            saveAdBehaviorReport(adEvent.ad_id, adEvent.events);
        }
    }

    /**
     * Entries are split on the pipe character, and any entry that does not yield exactly two parts
     * is skipped, for example when an event contains a pipe. A non-numeric id makes parseInt
     * throw. The list order follows the stored set's iteration order.
     */
    public List<AdEvents> getAdBehaviorReport() {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Set<String> adEventsSet = preferences.getStringSet(AD_BEHAVIOR_KEY, null);
        List<AdEvents> list = new ArrayList<>();

        if (adEventsSet != null) {

            Iterator<String> iterator = adEventsSet.iterator();
            while (iterator.hasNext()) {
                String eventStr = iterator.next();
                String idAndEvents[] = eventStr.split("\\|");
                if (idAndEvents.length == 2) {
                    int adId = Integer.parseInt(idAndEvents[0]);
                    String events = idAndEvents[1];
                    AdEvents adEvents = new AdEvents();
                    adEvents.ad_id = adId;
                    adEvents.events = events;
                    list.add(adEvents);
                }
            }
        }
        return list;
    }

    /**
     * Removes only the event entries; the page fields and type codes stay.
     */
    public void clearBehaviorReport() {
        SharedPreferences preferences = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(AD_BEHAVIOR_KEY);
        editor.apply();
    }

    /**
     * One ad id with its comma-joined events, in the same shape as an id|events entry.
     */
    public static class AdEvents {
        public int ad_id;
        public String events;
    }
}

/*
 * Measures elapsed wall-clock milliseconds between start and end, with start held at -1 whenever
 * no measurement is running.
 */
package com.ft.login.stat;

import com.github.shadowsocks.utils.LogUtil;

public class TimeRecord {
    private long start = -1;
    private long duration;

    public void start(){
        start = System.currentTimeMillis();
        duration = 0;
    }

    public long end(){
        LogUtil.e("TimeRecord","start=="+start);
        // If end is called without a prior start, start is -1 and the duration becomes the current
        // time plus one.
        duration = System.currentTimeMillis() - start;
        start = -1;
        return duration;
    }

    public long getDuration(){
        return duration;
    }

    public boolean isEnd(){
        // A zero duration, such as start and end in the same millisecond, reports as not ended.
        return duration > 0;
    }

    public boolean hasStart(){
        return start > 0;
    }
}

/*
 * Checks two widget behaviours under the test's main looper: restarting the loading spin, and a
 * toast posted from a background thread.
 */
package com.ft.login.widget;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.animation.ValueAnimator;
import com.ft.login.TestBase;
import com.github.shadowsocks.utils.ToastUtils;
import org.junit.Test;

public class SwitchAndToastTest extends TestBase {
    @Test
    public void aNewLoadingSpinStopsTheOldOne() throws Exception {
        VerticalSwitchButton button = new VerticalSwitchButton(app);
        button.setConnectState(1);
        // The animator is read by reflection before the second call can replace it.
        ValueAnimator first = (ValueAnimator) get(button, "valueAnimator");
        button.setConnectState(1);
        assertFalse(first.isRunning());
    }

    @Test
    public void aToastFromAWorkerThreadShowsAndTheThreadGoesOn() throws Exception {
        Thread worker = new Thread(() -> ToastUtils.showShort("from a worker"));
        worker.start();
        worker.join(5000);
        assertFalse(worker.isAlive());
        // The worker has already ended here, so the toast has to arrive through the main looper.
        assertTrue(runUntil(() -> "from a worker".equals(latestToast())));
    }
}

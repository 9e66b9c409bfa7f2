/*
 * Tests that Feedback.checkTime asks the update stub for a newer version and stores a pending
 * upgrade under the presenter's "upgrade" key only when one is offered. serve starts the stub on
 * the port from the qhongbao.server property with a fixed remark and file path, and stopServer
 * shuts it after each test. checkUntil calls checkTime repeatedly because results arrive later.
 */
package com.lanterel.qhongbao.presenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.sun.net.httpserver.HttpServer;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;

    public static HttpServer serve(String newest) throws Exception {
        int port = Integer.parseInt(System.getProperty("qhongbao.server").split(":")[1]);
        return UpdateServer.start(port, newest, "Faster", "http://127.0.0.1/q.apk");
    }

    @After
    public void stopServer() {
        if (server != null) server.stop(0);
    }

    private boolean checkUntil(BooleanSupplier done) throws InterruptedException {
        // Runs at most 200 rounds of 50 ms, about 10 s, and calls checkTime again each round so a
        // failed or unfinished check gets another try.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Feedback.getInstance(context).checkTime();
            Thread.sleep(50);
        }
        // Reads the condition once more, so the result reflects the state after the last sleep.
        return done.getAsBoolean();
    }

    private String upgrade(String key) {
        return MainPresenter.getInstance(context).readUpgrade("upgrade").getString(key);
    }

    @Test
    public void newerVersionIsStoredAsPendingUpgrade() throws Exception {
        server = serve("v1.1.0");
        assertTrue(checkUntil(() -> upgrade("url") != null));
        assertEquals("Faster", upgrade("content"));
        assertEquals("http://127.0.0.1/q.apk", upgrade("url"));
    }

    @Test
    public void currentVersionStoresNothing() throws Exception {
        server = serve("v1.0.0");
        // The "time" entry serves as the sign that a check finished. The extra 300 ms lets any
        // late write appear before the test asserts that nothing was stored.
        assertTrue(checkUntil(() -> context.getSharedPreferences("time", 0).contains("time")));
        Thread.sleep(300);
        assertNull(upgrade("content"));
    }

    @Test
    public void failedCheckStoresNothingAndIsRetried() throws Exception {
        // No server is listening yet, so this check fails. The later success shows that the
        // failure did not stop subsequent checks.
        Feedback.getInstance(context).checkTime();
        Thread.sleep(300);
        assertNull(upgrade("content"));
        server = serve("v1.1.0");
        assertTrue(checkUntil(() -> upgrade("content") != null));
    }
}

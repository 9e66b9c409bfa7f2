/*
 * Robolectric tests of MainActivity that drive the same MainPresenter singleton the activity uses.
 * launch resets the presenter to disconnected and runs the activity through create, start and
 * resume. start serves a newer version from a local stub, waits until an upgrade is stored, then
 * checks the dialog, the download intent, and that another resume adds no second dialog. The
 * second test checks that connection changes stop reaching the label after destroy.
 */
package com.lanterel.qhongbao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lanterel.qhongbao.presenter.FeedbackTest;
import com.lanterel.qhongbao.presenter.MainPresenter;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * This is the instance the activity gets from its application context, so setConnected here
     * changes the activity's label.
     */
    private final MainPresenter presenter = MainPresenter.getInstance(RuntimeEnvironment.getApplication());

    private ActivityController<MainActivity> launch() {
        // Every launch starts disconnected, so the first label read is known whatever an earlier
        // test left in the presenter.
        presenter.setConnected(false);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private String state(ActivityController<MainActivity> controller) {
        return ((TextView) controller.get().findViewById(R.id.state)).getText().toString();
    }

    @Test
    public void start() throws Exception {
        // Advertises v1.1.0, which differs from the version the app sends (FeedbackTest shows
        // v1.0.0 stores nothing), so the stub replies with remark "Faster" and the file path.
        HttpServer server = FeedbackTest.serve("v1.1.0");
        try {
            ActivityController<MainActivity> controller = launch();
            assertEquals("Service not connected", state(controller));
            // Polls up to 200 × 50 ms, about 10 s, because the check started in onCreate finishes
            // after launch returns.
            for (int i = 0; i < 200 && presenter.readUpgrade("upgrade").getString("url") == null; i++) Thread.sleep(50);
            // The extra pause and resume runs onResume again, and checkUpgrade now finds the
            // stored upgrade and shows the dialog.
            controller.pause().resume();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Faster", shadowOf(dialog).getMessage().toString());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs main-looper tasks queued by the click before the started activity is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(controller.get()).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("http://127.0.0.1/q.apk", intent.getDataString());
            controller.pause().resume();
            // The third resume must not raise the dialog again, so exactly one dialog has been
            // shown.
            assertEquals(1, ShadowDialog.getShownDialogs().size());
            controller.destroy();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void connectionStateReachesListeningScreenOnly() {
        ActivityController<MainActivity> controller = launch();
        presenter.setConnected(true);
        assertEquals("Service connected", state(controller));
        controller.destroy();
        presenter.setConnected(false);
        // The label keeps "Service connected" after setConnected(false), because destroy removed
        // the listener.
        assertEquals("Service connected", state(controller));
    }
}

/*
 * Shows whether the service is connected and offers a download dialog when an upgrade is pending.
 * The activity registers as a listener on the shared MainPresenter in onCreate and unregisters in
 * onDestroy, so presenter callbacks reach it only in between. onCreate also runs a Feedback time
 * check. Each resume reloads the connection label and calls checkUpgrade.
 */
package com.lanterel.qhongbao;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.lanterel.qhongbao.presenter.Feedback;
import com.lanterel.qhongbao.presenter.IMainView;
import com.lanterel.qhongbao.presenter.MainPresenter;

public class MainActivity extends Activity implements IMainView {

    private MainPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        presenter = MainPresenter.getInstance(getApplicationContext());
        presenter.addListener(this);
        Feedback.getInstance(getApplicationContext()).checkTime();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Fills the label on every resume, the first one after onCreate included, from the
        // presenter's current value instead of waiting for a callback.
        onConnected(presenter.isConnected());
        presenter.checkUpgrade();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before teardown, so later presenter changes leave this screen's label alone,
        // as connectionStateReachesListeningScreenOnly checks.
        presenter.removeListener(this);
        super.onDestroy();
    }

    @Override
    public void onConnected(boolean connected) {
        ((TextView) findViewById(R.id.state)).setText(connected ? R.string.connected : R.string.not_connected);
    }

    @Override
    public void upgradeDialog(String url, String content) {
        // Download opens the url with ACTION_VIEW in whatever app handles it, and cancel only
        // closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.upgrade)
                .setMessage(content)
                .setPositiveButton(R.string.download, (dialog, which) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}

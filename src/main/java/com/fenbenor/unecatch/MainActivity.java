/*
 * Binds the URL service on create, hands it this activity once connected, and acts as its
 * callback. showDialog opens a loading dialog that cannot be cancelled, and sendUrlBack closes it
 * and shows the returned query text. The binding is released in onDestroy.
 */
package com.fenbenor.unecatch;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

/**
 * Binds UrlService, shows a loading dialog while it works and then the URL query it returns.
 */
public class MainActivity extends AppCompatActivity implements UrlService.ActivityCallback {

    private TextView urlView;
    private AlertDialog dialog;

    /**
     * Once the binder arrives, this activity is passed twice: as the argument and as the callback
     * for results. Nothing reacts to a lost connection.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            ((UrlService.ServiceBinder) binder).getService().startWorkingWithUrl(MainActivity.this, MainActivity.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        urlView = findViewById(R.id.url);
        bindService(new Intent(this, UrlService.class), connection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onDestroy() {
        // Releases the binding made in onCreate before the activity goes away.
        unbindService(connection);
        super.onDestroy();
    }

    @Override
    public void sendUrlBack(String url) {
        // The dialog and view are touched only inside runOnUiThread, so a worker thread can
        // deliver the result.
        runOnUiThread(() -> {
            dismissDialog();
            urlView.setText(url);
        });
    }

    @Override
    public void showDialog() {
        dialog = new AlertDialog.Builder(this).setMessage(R.string.loading).setCancelable(false).show();
    }

    @Override
    public void dismissDialog() {
        // dialog is still null if no loading dialog was shown before the answer arrived.
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}

package com.fenbenor.unecatch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start under Robolectric, its host here: it does the host's part (it creates UrlService and
 * hands its binder to bindService), opens MainActivity and prints what shows once the answer has come.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    ServiceController<UrlService> service;
    ActivityController<MainActivity> activity;

    void start() {
        service = Robolectric.buildService(UrlService.class).create();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, UrlService.class), service.get().onBind(null));
        activity = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Runs what the worker posts to the main thread until text shows, for five seconds at most. */
    String awaitAnswer() throws InterruptedException {
        TextView url = activity.get().findViewById(R.id.url);
        for (int i = 0; i < 500 && url.length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return url.getText().toString();
    }

    /** Leaves the app; Android calls onUnbind once the last client has unbound. */
    void leave() {
        activity.destroy();
        if (!shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().isEmpty()) {
            service.unbind();
        }
    }

    static boolean dialogShows() {
        return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void run() throws InterruptedException {
        start();
        String answer = awaitAnswer();
        System.out.println("dialog shows: " + dialogShows());
        System.out.println("on screen: " + answer);
        leave();
    }
}

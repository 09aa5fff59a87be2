/*
 * Resolves a one-time attribution query string for a bound client on a dedicated worker thread. A
 * client binds, gets the service through ServiceBinder, and calls startWorkingWithUrl. That queues
 * CODE_START, which starts AppsFlyer conversion tracking. A non-organic result with a campaign_id
 * is turned into an "&campaign_id=..." string. Otherwise CODE_AF_NOT_FOUND asks Facebook for a
 * deferred app link, whose query gets a "?" prefix, or "sub1=organik" is used if there is none.
 * The first CODE_MSG_FOUND is passed to ActivityCallback.sendUrlBack, after which the thread
 * quits.
 */
package com.fenbenor.unecatch;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;

import java.util.Map;
import java.util.Objects;

public class UrlService extends Service {

    /**
     * callback and activity stay null until startWorkingWithUrl; the worker thread reads them
     * later.
     */
    private ActivityCallback callback;
    private UrlThread thread;
    private AppCompatActivity activity;


    /**
     * Hands back this very instance, so a client bound in the same process calls its methods
     * directly.
     */
    public static class ServiceBinder extends Binder {
        private final UrlService service;

        public ServiceBinder(UrlService service) {
            this.service = service;
        }

        public UrlService getService() {
            return service;
        }


    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started at creation so its looper, and the handler built in onLooperPrepared, exist
        // before a client can bind and call startWorkingWithUrl.
        thread = new UrlThread("urlThread");
        thread.start();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Stopping the looper here means messages still queued or posted later by the SDK
        // listeners are not delivered.
        thread.quit();
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    /**
     * Methods are called from handleMessage on the worker looper, not the main thread, so UI work
     * in an implementation must be posted to the main thread.
     */
    public interface ActivityCallback {

        void sendUrlBack(String url);

        void showDialog();

        void dismissDialog();
    }


    /**
     * Needs the worker's handler to exist already, because sendEmptyMsg sends straight to it.
     */
    public void startWorkingWithUrl(ActivityCallback callback, AppCompatActivity appCompatActivity) {
        this.callback = callback;
        this.activity = appCompatActivity;
        callback.showDialog();
        thread.sendEmptyMsg(UrlThread.CODE_START);
    }

    private class UrlThread extends HandlerThread {
        private Handler handler;
        private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";
        private static final int CODE_START = 0;
        private static final int CODE_MSG_FOUND = 1;
        private static final int CODE_AF_NOT_FOUND = 2;
        public UrlThread(String name) {
            super(name);
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            handler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    // CODE_START leads to AppsFlyer, CODE_AF_NOT_FOUND leads to Facebook, and
                    // CODE_MSG_FOUND ends the flow.
                    switch (msg.what) {
                        case CODE_START:
                            Log.d("tut_start","start");
                            startListeningAF();
                            break;
                        case CODE_MSG_FOUND:
                            Log.d("tut_msg_found", msg.obj.toString());
                            callback.sendUrlBack((String) msg.obj);
                            // Quitting after the first result means later messages are not
                            // handled, so the client gets at most one URL.
                            quit();
                            break;
                        case CODE_AF_NOT_FOUND:
                            Log.d("tut_fb","start");
                            startFbSdk();
                            break;

                    }
                }
            };
        }

        public void sendEmptyMsg(int code) {
            if (!isInterrupted()) {
                handler.sendEmptyMessage(code);
            }
        }

        private void startListeningAF() {
            AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {
                @Override
                public void onConversionDataSuccess(Map<String, Object> conversionData) {
                    // Map iteration order decides the outcome: whichever of af_status="Organic" or
                    // campaign_id is met first returns at once.
                    for (String attrName : conversionData.keySet()) {
                        Log.d("LOG_TAG", "attribute: " + attrName + " = " + conversionData.get(attrName));
                        if (attrName.equals("af_status") && conversionData.get(attrName).equals("Organic")) {
                            sendEmptyMsg(CODE_AF_NOT_FOUND);
                            return;
                        } else if (attrName.equals("campaign_id")) {
                            if (conversionData.get(attrName) != null) {
                                // Uri.encode leaves "_" unencoded, so the campaign split below
                                // still works, while a space becomes "%20".
                                String campaign_id = Uri.encode(conversionData.get("campaign_id").toString());
                                String adset_id = Uri.encode(Objects.toString(conversionData.get("adset_id"), ""));
                                String media_source = Uri.encode(Objects.toString(conversionData.get("media_source"), ""));
                                String campaign = Uri.encode(Objects.toString(conversionData.get("campaign"), ""));
                                // Parts missing from the campaign name stay empty; "a_b_c_d_e" yields
                                // "&sub1=a&sub2=b&sub3=c&sub4=d&sub5=e".
                                String[] parts = (campaign + "____").split("_", -1);
                                String subs_info = "&sub1=" + parts[0] + "&sub2=" + parts[1] + "&sub3=" + parts[2] + "&sub4=" + parts[3] + "&sub5=" + parts[4];
                                // The result starts with "&" and has no "?", unlike the Facebook
                                // result. The key is spelled media_cource as written.
                                String data_af = "&campaign_id=" + campaign_id + "&adset_id=" + adset_id + "&media_cource=" + media_source + subs_info;
                                sendMsgAFfound(data_af);

                                return;
                            }
                            sendEmptyMsg(CODE_AF_NOT_FOUND);
                            return;
                        }

                    }
                    // Neither deciding key was present, so the Facebook lookup follows.
                    sendEmptyMsg(CODE_AF_NOT_FOUND);
                }

                @Override
                public void onConversionDataFail(String errorMessage) {
                    Log.d("LOG_TAG", "error getting conversion data: " + errorMessage);
                    sendEmptyMsg(CODE_AF_NOT_FOUND);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> attributionData) {
                    for (String attrName : attributionData.keySet()) {
                        Log.d("LOG_TAG", "attribute: " + attrName + " = " + attributionData.get(attrName));
                    }
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                    Log.d("LOG_TAG", "error onAttributionFailure : " + errorMessage);
                }
            };

            // The listener callbacks post back through the handler, so the decision is carried out
            // on the worker looper.
            AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionDataListener, activity);
            AppsFlyerLib.getInstance().startTracking(activity);
        }

        private void sendMsgAFfound(String dataAf) {
            if (!isInterrupted()) {
                handler.sendMessage(Message.obtain(handler, CODE_MSG_FOUND, dataAf));
            }

        }

        private void sendMsgFBfound(String fb) {
            if (!isInterrupted()) {
                // Prefixes "?" to the raw deep-link query, for example "a=1&b=2" becomes
                // "?a=1&b=2".
                handler.sendMessage(Message.obtain(handler, CODE_MSG_FOUND, "?"+fb));
            }

        }

        private void sendEmptyInfoFound() {
            if (!isInterrupted()) {
                // Used when the deferred app link, its target URI or the query is null.
                handler.sendMessage(Message.obtain(handler, CODE_MSG_FOUND, "sub1=organik"));
            }

        }

        private void startFbSdk() {
            if (!isInterrupted()) {
                // Auto-init is enabled before fullyInitialize so the SDK is ready for the deferred
                // link fetch.
                FacebookSdk.setAutoInitEnabled(true);
                FacebookSdk.fullyInitialize();
                AppLinkData.fetchDeferredAppLinkData(activity, appLinkData -> {
                    if (appLinkData != null && appLinkData.getTargetUri() != null && appLinkData.getTargetUri().getQuery() != null) {
                        Log.d("tut_fb_nonNull", appLinkData.getTargetUri().getQuery());

                        sendMsgFBfound(appLinkData.getTargetUri().getQuery());
                    } else {
                        Log.d("tut_fb_Null","goNext");
                        sendEmptyInfoFound();
                    }
                });
            }
        }

        @Override
        public boolean quit() {
            // Quits the handler's looper directly before the HandlerThread's own quit.
            handler.getLooper().quit();
            return super.quit();
        }
    }
}

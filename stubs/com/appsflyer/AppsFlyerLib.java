// Stand-in for the AppsFlyer SDK, whose servers can't be reached here. startTracking answers with the
// conversion data in the system property appsflyer.conversion ("key=value&key=value", in that order;
// a key without "=" has a null value), or fails when that property is unset. Empty, no answer comes.
package com.appsflyer;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();
    private AppsFlyerConversionListener listener;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.listener = listener;
        return this;
    }

    public void startTracking(Context context) {
        String conversion = System.getProperty("appsflyer.conversion");
        if (conversion == null) {
            listener.onConversionDataFail("no conversion data");
            return;
        }
        if (conversion.isEmpty()) {
            return;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        for (String pair : conversion.split("&")) {
            int equals = pair.indexOf('=');
            if (equals < 0) {
                data.put(pair, null);
            } else {
                data.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        listener.onConversionDataSuccess(data);
    }
}

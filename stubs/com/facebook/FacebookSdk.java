// Stand-in for the Facebook SDK, whose servers can't be reached here: there is nothing to set up.
package com.facebook;

public final class FacebookSdk {

    public static void setAutoInitEnabled(boolean enabled) {
    }

    public static void fullyInitialize() {
    }
}

// Stand-in for Crashlytics: the Fabric crash-reporting service is not reachable from these
// machines. Keeps the user details a crash report would carry; sends nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {
    private static String userIdentifier;
    private static String userEmail;
    private static String userName;

    public static synchronized void setUserIdentifier(String identifier) {
        userIdentifier = identifier;
    }

    public static synchronized void setUserEmail(String email) {
        userEmail = email;
    }

    public static synchronized void setUserName(String name) {
        userName = name;
    }
}

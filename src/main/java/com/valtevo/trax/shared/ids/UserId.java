/*
 * Static helpers that build, split and check user ids of the form user@appId, splitting at the
 * last '@'.
 */
package com.valtevo.trax.shared.ids;

public class UserId {
    /**
     * Appends "@" plus appId unless userId already ends with "@" plus appId.
     */
    public static String composeUserId(String appId, String userId) {
        // For ("app", "bob") this yields "bob@app"; passing "bob@app" again leaves it unchanged.
        if(!userId.endsWith("@" + appId)) {
            userId = userId + "@" + appId;
        }

        return userId;
    }

    public static String decomposeUserId(String userId) {
        String n = null;
        // 64 is the char code of '@'; "a@b@app" becomes "a@b", and a string with no '@' comes back
        // whole.
        int li = userId.lastIndexOf(64);
        if(li >= 0) {
            n = userId.substring(0, li);
        } else {
            n = userId;
        }

        return n;
    }

    public static String decomposeUserId(String appId, String userId) {
        // Drops appId plus the one character before it, so "bob@app" becomes "bob".
        return userId.endsWith(appId)?userId.substring(0, userId.length() - (appId.length() + 1)):userId;
    }

    public static String getAppId(String userId) {
        int li = userId.lastIndexOf(64);
        return userId.substring(li + 1);
    }

    public static boolean checkAppId(String userId, String appId) {
        int fl = userId.length();
        int appL = appId.length();
        int atIndex = fl - appL - 1;
        // For "bob@app" and "app": 7 - 3 - 1 = 3, the char there is '@', so true; atIndex <= 0
        // leaves no user part and gives false.
        return atIndex <= 0?false:userId.charAt(atIndex) == 64 && userId.endsWith(appId);
    }
}

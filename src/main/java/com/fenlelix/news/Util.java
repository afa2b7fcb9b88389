/*
 * Provides a single static check for whether the app currently counts a user as signed in. It
 * reads a flag from the app's private "settings_prefs" preferences and treats an unset flag as
 * signed out.
 */
package com.fenlelix.news;

import android.content.Context;

public class Util {

    /**
     * True when a sign-in has stored "signed_in"; logout clears it.
     */
    public static boolean isLoggedIn(Context context) {
        return context.getSharedPreferences("settings_prefs", Context.MODE_PRIVATE).getBoolean("signed_in", false);
    }
}

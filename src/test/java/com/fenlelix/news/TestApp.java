/*
 * Shared static helpers that set up the app's state and read back what its screens show. They
 * write the settings_prefs preferences to fake a signed-in account, and they launch
 * MainDrawerActivity and drain the main looper. They return plain values the tests can compare:
 * the web view's last URL, the next started intent, the bottom-bar tabs and the side-menu rows as
 * strings. rows() and click() both use the same text() flattening, so a test finds a row by the
 * text it expects, with the separator marks removed.
 */
package com.fenlelix.news;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.fenlelix.news.ui.activity.MainDrawerActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Steps the tests share: the app's preferences, a signed-in account, the main screen and what it shows.
 */
final class TestApp {

    /**
     * Tests expect relative account urls such as %2Fsport to open under this host.
     */
    static final String HOST = "https://app.site-epsilon.example";
    // One category with two children (an absolute and a relative url) and one without.
    static final String ACCOUNT = "{\"id\":\"7\",\"label\":\"Ann Lee\",\"avatar\":\"%2Fa.png\","
            + "\"tabs\":[{\"label\":\"Me\",\"url\":\"%2Fprofile%2Fview%2F\"},{\"label\":\"News\",\"url\":\"%2Fnews\"}],"
            + "\"category\":[{\"id\":\"1\",\"label\":\"News\",\"url\":\"%2Fnews\"},"
            + "{\"id\":\"2\",\"parent\":\"1\",\"label\":\"World\",\"url\":\"https://other.example/world\"},"
            + "{\"id\":\"3\",\"parent\":\"1\",\"label\":\"Local\",\"url\":\"%2Flocal\"},"
            + "{\"id\":\"4\",\"label\":\"Sport\",\"url\":\"%2Fsport\"}]}";

    static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; Robolectric gives each test a new application, so these
        // preferences start empty in every test.
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings_prefs", 0);
    }

    static void signIn() {
        picasso();
        // commit() writes synchronously, so the next activity that starts already sees the
        // signed-in flag and the account.
        prefs().edit().putBoolean("signed_in", true).putString("logindetails_json", ACCOUNT).commit();
    }

    // The account row of a signed-in user loads the avatar through Picasso.
    static void picasso() {
        // The authority is the application id followed by Picasso's provider suffix, matching how
        // Picasso declares its provider; creating the provider gives Picasso the context it needs
        // for Picasso.get().
        Robolectric.setupContentProvider(PicassoProvider.class, "com.fenlelix.news.com.squareup.picasso");
    }

    /**
     * Reads Picasso's static singleton by reflection and clears it, so the next Picasso.get()
     * builds a new instance. The field is cleared before shutdown() because Picasso refuses to
     * shut down the instance that is still its default singleton.
     */
    static void resetPicasso() throws Exception {
        Field singleton = Picasso.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        Picasso picasso = (Picasso) singleton.get(null);
        singleton.set(null, null);
        if (picasso != null) {
            picasso.shutdown();
        }
    }

    static MainDrawerActivity start(Intent intent) {
        // setup() takes the activity through create, start and resume; idle() then runs the work
        // those steps posted to the main looper.
        MainDrawerActivity activity = Robolectric.buildActivity(MainDrawerActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // The main looper stays paused until idled; this runs everything due at the current clock
        // time without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Lets the drawer's animation run: it moves only when frames are drawn.
    static void settle(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            decor.draw(canvas);
        }
    }

    static String page(Activity activity) {
        // Gives the URL most recently passed to the web view to load, as recorded by Robolectric's
        // WebView shadow.
        return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    static Intent next(Activity activity) {
        // Each call removes the intent it returns from Robolectric's queue, so two calls return
        // two different starts, and null once none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    static TextView tab(Activity activity, int position) {
        // The position is a child index, so it counts only the tabs currently laid out; the cast
        // expects every tab view to be a TextView.
        return (TextView) ((RecyclerView) activity.findViewById(R.id.bottom_nav_recyclerview)).getChildAt(position);
    }

    // Each side-menu row's visible texts, with "_" for a visible separator.
    static List<String> rows(Activity activity) {
        // Only rows laid out as children of the RecyclerView are read, so rows scrolled out of
        // view are missing from the list.
        RecyclerView side = activity.findViewById(R.id.side_nav_recycler);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < side.getChildCount(); i++) {
            rows.add(text(side.getChildAt(i)));
        }
        return rows;
    }

    static void click(Activity activity, String row) {
        RecyclerView side = activity.findViewById(R.id.side_nav_recycler);
        for (int i = 0; i < side.getChildCount(); i++) {
            // Separator marks are stripped before comparing, so "Search_" matches "Search"; the
            // first matching row is clicked.
            if (text(side.getChildAt(i)).replace("_", "").equals(row)) {
                side.getChildAt(i).performClick();
                idle();
                return;
            }
        }
        // The failure message lists the rows that were found, to show what the menu held.
        throw new AssertionError("no row " + row + " in " + rows(activity));
    }

    private static String text(View view) {
        // Hidden views add nothing, which is how collapsed child rows and hidden separators drop
        // out of the text.
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // The separator is checked before TextView, so it counts as "_" whatever its view class.
        if (view.getId() == R.id.seperator) {
            return "_";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        String text = "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Child texts are joined with nothing between them; a label followed by a visible
                // separator gives, for example, "Sport_".
                text += text(((ViewGroup) view).getChildAt(i));
            }
        }
        return text;
    }
}

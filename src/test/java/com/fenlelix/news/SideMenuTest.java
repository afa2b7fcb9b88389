/*
 * Drives MainDrawerActivity's side menu through the TestApp helpers. Each test starts the screen
 * either with nothing stored or after signIn() has stored TestApp.ACCOUNT. It then reads or clicks
 * rows by their visible text, and checks the URL loaded into the web view or the intent the click
 * started. Rows are compared as strings in which "_" marks a visible separator, so each expected
 * list also fixes where the separators sit. Picasso's singleton is reset after every test because
 * signing in sets Picasso up.
 */
package com.fenlelix.news;

import static com.fenlelix.news.TestApp.HOST;
import static com.fenlelix.news.TestApp.click;
import static com.fenlelix.news.TestApp.next;
import static com.fenlelix.news.TestApp.page;
import static com.fenlelix.news.TestApp.prefs;
import static com.fenlelix.news.TestApp.rows;
import static com.fenlelix.news.TestApp.signIn;
import static com.fenlelix.news.TestApp.start;
import static com.fenlelix.news.TestApp.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.webkit.CookieManager;

import com.fenlelix.news.ui.activity.MainDrawerActivity;
import com.fenlelix.news.ui.activity.SignInActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SideMenuTest {

    /**
     * Signed-in screens load an avatar through Picasso, whose process-wide instance would
     * otherwise carry over into the next test.
     */
    @After
    public void tearDown() throws Exception {
        TestApp.resetPicasso();
    }

    @Test
    public void rowsSignedOutAndSignedIn() {
        // With no account stored, the menu has its own category rows. After signIn() the rows
        // follow ACCOUNT: its label, only the top-level categories News and Sport, then Settings
        // and Sign out.
        assertEquals(Arrays.asList("Sign in_", "Search_", "Analysis", "Clinical", "Profession", "Business",
                "Health & NHS", "Practice_", "Notifications_", "Terms and Conditions", "Privacy Policy",
                "Cookie Policy"), rows(start(null)));
        signIn();
        assertEquals(Arrays.asList("Ann Lee_", "Search_", "News", "Sport_", "Notifications_", "Settings_",
                "Terms and Conditions", "Privacy Policy", "Cookie Policy_", "Sign out"), rows(start(null)));
    }

    @Test
    public void accountRowSignsInOrGoesBackToTheFirstTab() {
        MainDrawerActivity signedOut = start(null);
        click(signedOut, "Sign in");
        Intent signInScreen = next(signedOut);
        assertEquals(SignInActivity.class.getName(), signInScreen.getComponent().getClassName());
        int cleared = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // Both flags must be present, so the masked flags are compared with the whole mask; any
        // other flags on the intent are ignored.
        assertEquals(cleared, signInScreen.getFlags() & cleared);
        // The signed-out screen finishes itself while the sign-in screen replaces the task.
        assertTrue(signedOut.isFinishing());

        signIn();
        MainDrawerActivity activity = start(null);
        // Selecting the second tab first is what gives the last check its meaning: the account row
        // must move the selection back to tab 0.
        tab(activity, 1).performClick();
        TestApp.idle();
        click(activity, "Ann Lee");
        // The first ACCOUNT tab url %2Fprofile%2Fview%2F is percent-decoded to /profile/view/ and
        // joined to HOST.
        assertEquals(HOST + "/profile/view/", page(activity));
        assertTrue(tab(activity, 0).isSelected());
    }

    @Test
    public void searchRowOpensTheSearchPageWithoutTabs() {
        MainDrawerActivity activity = start(null);
        click(activity, "Search");
        // The click only queues an intent for another MainDrawerActivity; start() launches it so
        // that its page and bottom bar can be inspected.
        MainDrawerActivity search = start(next(activity));
        assertEquals(HOST + "/search/result", page(search));
        // Pages opened from these rows hide the bottom tab bar.
        assertEquals(View.GONE, search.findViewById(R.id.bottom_nav_recyclerview).getVisibility());
    }

    @Test
    public void legalRowsOpenTheirPagesAndASecondaryInstanceFinishes() {
        MainDrawerActivity activity = start(null);
        // Each pair holds a row label and the path expected under HOST.
        String[][] rows = {{"Terms and Conditions", "/terms-and-conditions"}, {"Privacy Policy", "/privacy-policy"},
                {"Cookie Policy", "/cookie-policy"}};
        MainDrawerActivity legal = null;
        for (String[] row : rows) {
            click(activity, row[0]);
            // Every row is clicked on the first instance, so after the loop legal is the instance
            // opened for the Cookie Policy row.
            legal = start(next(activity));
            assertEquals(HOST + row[1], page(legal));
            assertEquals(View.GONE, legal.findViewById(R.id.bottom_nav_recyclerview).getVisibility());
        }
        // Starting the three pages leaves the first instance open.
        assertFalse(activity.isFinishing());
        // Inside a secondary instance, a legal row finishes that instance, unlike in the first
        // one.
        click(legal, "Terms and Conditions");
        assertTrue(legal.isFinishing());
    }

    @Test
    public void categoryRowsOpenTheirPagesOrExpandToTheirChildren() {
        signIn();
        MainDrawerActivity activity = start(null);
        click(activity, "Sport");
        // Sport has no children in ACCOUNT, so its click opens its decoded url %2Fsport under
        // HOST.
        assertEquals(HOST + "/sport", page(start(next(activity))));

        click(activity, "News");
        // News has the children World and Local, so its click expands the row and starts nothing;
        // next() returns null.
        assertNull(next(activity));
        // subList(2, 6) skips the account and Search rows; the children appear directly under
        // their parent, each followed by a separator, ahead of Sport.
        assertEquals(Arrays.asList("News", "World_", "Local_", "Sport_"), rows(activity).subList(2, 6));
        click(activity, "World");
        // World's url is already absolute, so it is passed on unchanged in the url extra instead
        // of being joined to HOST.
        assertEquals("https://other.example/world", next(activity).getStringExtra("url"));
        click(activity, "News");
        // A second click on News collapses it, and the children's rows are no longer visible.
        assertFalse(rows(activity).contains("World_"));
    }

    @Test
    public void notificationsAndSettingsRows() {
        signIn();
        MainDrawerActivity activity = start(null);
        click(activity, "Notifications");
        Intent notifications = next(activity);
        // The Notifications row opens the system's notification settings for this app package, not
        // a web page.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, notifications.getAction());
        assertEquals("com.fenlelix.news", notifications.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        click(activity, "Settings");
        // The Settings path ends with the account id 7 from ACCOUNT.
        assertEquals(HOST + "/profile/edit/7", next(activity).getStringExtra("url"));
    }

    @Test
    public void signOutClearsTheSessionAndOpensSignIn() {
        signIn();
        // Token values are stored first so that the test can see sign-out blank them.
        prefs().edit().putString("signed_in_token", "sess=abc").putString("signed_in_token2", "uid=7").commit();
        MainDrawerActivity activity = start(null);
        click(activity, "Sign out");
        assertFalse(prefs().getBoolean("signed_in", true));
        // With the null defaults, removed keys would give "nullnull", so this passes only when
        // both keys remain and hold empty strings.
        assertEquals("", prefs().getString("signed_in_token", null) + prefs().getString("signed_in_token2", null));
        // The stored account JSON is replaced rather than removed: it must still contain "My
        // Home".
        assertTrue(prefs().getString("logindetails_json", "").contains("My Home"));
        // Sign-out also clears the cookies the web view holds for the site's host.
        assertNull(CookieManager.getInstance().getCookie("www.site-alpha.example"));
        assertEquals(SignInActivity.class.getName(), next(activity).getComponent().getClassName());
    }
}

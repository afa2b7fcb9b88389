/*
 * Runs MainDrawerActivity under Robolectric through the shared TestApp helpers, checking start-up,
 * tabs, the side menu, the toolbar, back handling and full-screen video. Each test starts from an
 * activity and reads or seeds "settings_prefs" to set the signed-in state. Page finishes are
 * triggered by calling the WebView client directly, and started intents are read back with next.
 * The share intent is read through reflection because appcompat keeps it in a package-private
 * class.
 */
package com.fenlelix.news;

import static com.fenlelix.news.TestApp.HOST;
import static com.fenlelix.news.TestApp.idle;
import static com.fenlelix.news.TestApp.next;
import static com.fenlelix.news.TestApp.page;
import static com.fenlelix.news.TestApp.prefs;
import static com.fenlelix.news.TestApp.settle;
import static com.fenlelix.news.TestApp.start;
import static com.fenlelix.news.TestApp.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.fenlelix.news.ui.activity.MainDrawerActivity;
import com.fenlelix.news.ui.activity.SignInActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class MainDrawerActivityTest {

    @Test
    public void startShowsVersionTabsAndHomePage() {
        MainDrawerActivity activity = start(null);
        assertEquals("Version 1.0 (1)\n\u00A9 Example Media Ltd",
                ((TextView) activity.findViewById(R.id.version_info)).getText().toString());
        String tabs = "";
        // Exactly seven tabs are expected, in this order, with the first one highlighted.
        for (int i = 0; i < 7; i++) {
            tabs += tab(activity, i).getText() + " ";
        }
        assertEquals("Home Profession Practice Clinical Business Health Analysis ", tabs);
        assertTrue(tab(activity, 0).isSelected());
        assertEquals(HOST + "/", page(activity));
        assertTrue(prefs().getBoolean("onboarding_done1", false));
    }

    @Test
    public void storedSessionBecomesCookies() {
        // The tokens are saved before the activity starts, so they are in place when it reads them
        // at creation.
        prefs().edit().putString("signed_in_token", "sess=abc").putString("signed_in_token2", "uid=7").commit();
        start(null);
        String cookies = CookieManager.getInstance().getCookie("www.site-alpha.example");
        assertTrue(cookies, cookies.contains("sess=abc") && cookies.contains("uid=7"));
    }

    @Test
    public void tabTapLoadsItsPageAndTheSignInGateKeepsTheProfilePage() {
        MainDrawerActivity activity = start(null);
        tab(activity, 2).performClick();
        idle();
        assertEquals(HOST + "/practice", page(activity));
        assertTrue(tab(activity, 2).isSelected());
        assertFalse(tab(activity, 0).isSelected());

        // This tab URL decodes to "/profile/view/". The signed-in flag is never set in this test,
        // so the new activity sees a signed-out user.
        prefs().edit().putString("logindetails_json", "{\"tabs\":[{\"label\":\"My Home\",\"url\":\"%2Fprofile%2Fview%2F\"}]}").commit();
        MainDrawerActivity signedOut = start(null);
        Fragment page = signedOut.getSupportFragmentManager().findFragmentById(R.id.content_holder);
        tab(signedOut, 0).performClick();
        idle();
        // A signed-out tap on the profile tab starts sign-in instead. The assertSame check shows
        // the content fragment was not replaced.
        assertEquals(SignInActivity.class.getName(), next(signedOut).getComponent().getClassName());
        assertSame(page, signedOut.getSupportFragmentManager().findFragmentById(R.id.content_holder));
    }

    @Test
    public void drawerMenuItemsReachTheirDestinations() {
        MainDrawerActivity activity = start(null);
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        activity.onNavigationItemSelected(menu.findItem(R.id.search));
        // Search opens a new screen marked with an "is_search" extra rather than loading in this
        // one.
        assertTrue(next(activity).hasExtra("is_search"));
        int[] items = {R.id.terms, R.id.privacy, R.id.cookie};
        String[] pages = {"/terms-and-conditions", "/privacy-policy", "/cookie-policy"};
        for (int i = 0; i < items.length; i++) {
            activity.onNavigationItemSelected(menu.findItem(items[i]));
            // Each legal item opens its host page in a new screen through the "url" extra, checked
            // in the same order as items.
            assertEquals(HOST + pages[i], next(activity).getStringExtra("url"));
        }
        activity.onNavigationItemSelected(menu.findItem(R.id.notification));
        // Notification settings are opened for this app's package.
        assertEquals("com.fenlelix.news", next(activity).getStringExtra(Settings.EXTRA_APP_PACKAGE));
        activity.onNavigationItemSelected(menu.findItem(R.id.sign_in));
        assertEquals(SignInActivity.class.getName(), next(activity).getComponent().getClassName());

        // The flag is set so the check below can show that sign-out clears it.
        prefs().edit().putBoolean("signed_in", true).commit();
        activity.onNavigationItemSelected(menu.findItem(R.id.sign_out));
        assertEquals(SignInActivity.class.getName(), next(activity).getComponent().getClassName());
        assertFalse(prefs().getBoolean("signed_in", true));
        // Sign-out clears the flag, opens sign-in and closes the main screen.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void toolbarAndCloseButtonToggleTheSideMenuAndFinishedPagesSetTheToolbar() throws Exception {
        MainDrawerActivity activity = start(null);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Each press of the same toolbar item toggles the side menu. The third press opens it
        // again so the close button can be tested.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        settle(activity);
        assertTrue(drawer.isDrawerOpen(GravityCompat.END));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        settle(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_settings));
        settle(activity);
        ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.close_drawer_button).performClick();
        settle(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));

        View nav = activity.findViewById(R.id.web_nav);
        MenuItem share = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_share);
        // The home page hides Share. An on-host story shows Share and the up arrow and hides the
        // web bar. An off-host page does the reverse.
        finishPage(activity, HOST + "/");
        assertFalse(share.isVisible());
        finishPage(activity, HOST + "/story");
        assertTrue(share.isVisible());
        assertTrue((activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(View.GONE, nav.getVisibility());
        assertEquals(HOST + "/story", shareIntent(activity).getStringExtra(Intent.EXTRA_TEXT));
        finishPage(activity, "https://other.example/");
        assertEquals(0, activity.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertEquals(View.VISIBLE, nav.getVisibility());
    }

    @Test
    public void backClosesTheSideMenuThenWalksTheWebHistoryThenCloses() {
        MainDrawerActivity activity = start(null);
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // Back with the menu open must close the menu first, leaving the page and the activity in
        // place.
        drawer.openDrawer(GravityCompat.END, false);
        activity.onBackPressed();
        settle(activity);
        assertFalse(drawer.isDrawerOpen(GravityCompat.END));

        WebView web = activity.findViewById(R.id.web_view);
        // Two history entries give the WebView a page to go back to, so up goes back one page and
        // does not close the screen.
        shadowOf(web).pushEntryToHistory(HOST + "/");
        shadowOf(web).pushEntryToHistory(HOST + "/story");
        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertEquals(HOST + "/", web.getUrl());
        assertFalse(activity.isFinishing());
        // After stepping back there is no earlier page, so this back press finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fullScreenVideoShowsInMainFullVideo() {
        MainDrawerActivity activity = start(null);
        WebChromeClient chrome = shadowOf((WebView) activity.findViewById(R.id.web_view)).getWebChromeClient();
        View video = new View(activity);
        // The callback can be null here because the fragment never calls it.
        chrome.onShowCustomView(video, null);
        assertEquals(View.VISIBLE, activity.fullscreenVideoLayout.getVisibility());
        assertSame(video, activity.fullscreenVideoLayout.getChildAt(0));
        chrome.onHideCustomView();
        assertEquals(View.GONE, activity.fullscreenVideoLayout.getVisibility());
        assertEquals(0, activity.fullscreenVideoLayout.getChildCount());
    }

    // ShareActionProvider keeps its intent in appcompat's package-private ActivityChooserModel.
    private static Intent shareIntent(MainDrawerActivity activity) throws Exception {
        // The class and its methods are not public, so they are found by name and made accessible
        // before being called.
        Method get = Class.forName("androidx.appcompat.widget.ActivityChooserModel").getMethod("get", Context.class, String.class);
        get.setAccessible(true);
        // The model is looked up under the default history file name, which is the one
        // ShareActionProvider uses unless told otherwise.
        Object model = get.invoke(null, activity, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
        Method getIntent = model.getClass().getMethod("getIntent");
        getIntent.setAccessible(true);
        return (Intent) getIntent.invoke(model);
    }

    // A link followed inside the WebView, and the page finishing loading.
    private static void finishPage(MainDrawerActivity activity, String url) {
        WebView web = activity.findViewById(R.id.web_view);
        web.loadUrl(url);
        // loadUrl only records the URL in this environment. onPageFinished is called directly so
        // the activity hears of the page as it would after a real load.
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }
}

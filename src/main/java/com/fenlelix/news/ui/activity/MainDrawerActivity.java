/*
 * Shows web pages inside a drawer layout with a bottom tab bar and a side menu. onCreate restores
 * the stored session tokens as cookies and builds parallel tab label and tab link lists from a
 * stored login JSON record, or from a fixed list. It then picks the first page, and loadFragment
 * turns a selection index into an address and swaps a MainWebFragment into the content holder. The
 * fragment reports each page through onFragmentInteraction, which updates the share intent and the
 * toolbar up button. Most side-menu and drawer-menu choices start a new instance of this activity
 * with a "url" or "is_search" extra, and such a secondary instance finishes itself when it starts
 * another.
 */
package com.fenlelix.news.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.ShareActionProvider;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.Gson;
import com.fenlelix.news.BuildConfig;
import com.fenlelix.news.R;
import com.fenlelix.news.Util;
import com.fenlelix.news.api.models.LoginDetails;
import com.fenlelix.news.ui.fragment.MainWebFragment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

public class MainDrawerActivity extends AppCompatActivity
        implements BottomNavAdapter.ItemClickListener, NavigationView.OnNavigationItemSelectedListener, MainWebFragment
        .OnFragmentInteractionListener, SideNavAdapter.ItemClickListener {

    /**
     * Log tag for this class: the simple class name in upper case.
     */
    private final String TAG = this.getClass().getSimpleName().toUpperCase();
    /**
     * Read from preferences in onCreate and forced to true for APP_ID 9 or 11. It is only handed
     * to SideNavAdapter.newInstance; nothing else in this class reads it.
     */
    boolean signedIn = false;

    private DrawerLayout drawer;
    private NavigationView navView;
    private RecyclerView bottomNav;
    private BottomNavAdapter bottomNavAdapter;
    private SideNavAdapter sideNavAdapter;
    private LoginDetails details;
    private RecyclerView sideRecycler;
    private LinearLayoutManager sideManager;
    private Menu menu;
    private ShareActionProvider shareActionProvider;
    /**
     * Parallel to tabLinks: the label at index i belongs to the link at index i. loadFragment
     * indexes tabLinks with a clicked position, so both lists must stay the same length.
     */
    private List<String> bottomTabs = new ArrayList<>();
    private List<String> tabLinks = new ArrayList<>();
    /**
     * The most recently created page fragment. loadFragment replaces it on each call, and back
     * handling and toolbar updates act on whichever one is current.
     */
    MainWebFragment webFragment;
    /**
     * The decoded address of the last page passed to loadFragment. onFragmentInteraction compares
     * each reported page with it to tell whether the user is still on the page that was first
     * loaded.
     */
    private String selectedUrl = "";
    /**
     * Set when the launching intent carries "is_search". It hides the bottom bar, loads the search
     * page, and makes navigation finish this instance.
     */
    public boolean isSearch = false;
    /**
     * Non-empty when the activity was launched with a "url" extra. In that case the instance shows
     * only that page, and navigating away finishes it.
     */
    private String overrideUrl = "";
    public FrameLayout fullscreenVideoLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_drawer);
        Toolbar toolbar = findViewById(R.id.toolbar);
        fullscreenVideoLayout = findViewById(R.id.main_full_video);

        toolbar.setTitle("");
        setSupportActionBar(toolbar);


        String version;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            version = "Version " + pInfo.versionName + " (" + pInfo.versionCode + ")\n\u00A9 " +
                    "Example Media Ltd";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            version = "\u00A9 Example Media Ltd";
        }
        TextView vCodeName = findViewById(R.id.version_info);
        vCodeName.setText(version);

        // Both session tokens default to empty. Each gets "; path=/" appended so the cookie
        // applies to every path of the host. For example, a stored "sid=abc" becomes "sid=abc;
        // path=/", while a missing token leaves just "; path=/".
        SharedPreferences pref = getSharedPreferences("settings_prefs", MODE_PRIVATE);
        String signedInToken = pref.getString("signed_in_token", "");
        String signedInToken2 = pref.getString("signed_in_token2", "");
        signedInToken += "; path=/";
        signedInToken2 += "; path=/";
        // The build's APP_ID decides which host receives the two cookies. Any id not listed here
        // sets no cookie at all.
        switch (BuildConfig.APP_ID) {
            case 1:
                CookieManager.getInstance().setCookie("www.site-alpha.example", signedInToken);
                CookieManager.getInstance().setCookie("www.site-alpha.example", signedInToken2);
                break;
            case 3:
                CookieManager.getInstance().setCookie("https://www.site-beta.example", signedInToken);
                CookieManager.getInstance().setCookie("https://www.site-beta.example", signedInToken2);
                break;
            case 7:
                CookieManager.getInstance().setCookie("www.site-gamma.example", signedInToken);
                CookieManager.getInstance().setCookie("www.site-gamma.example", signedInToken2);
                break;
            case 9:
                CookieManager.getInstance().setCookie("https://portal.site-delta.example", signedInToken);
                CookieManager.getInstance().setCookie("https://portal.site-delta.example", signedInToken2);
                break;
        }

        // Only the presence of the extra matters; its value is never read.
        if (getIntent().hasExtra("is_search")) {
            isSearch = true;
        }
        if (getIntent().hasExtra("url")) {
            overrideUrl = getIntent().getStringExtra("url");
        }

        // Hides the title and the up button, so the first page opens without a back arrow;
        // onFragmentInteraction turns the arrow on later.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setHomeButtonEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }


        // Records that onboarding is finished every time this screen is created. commit writes to
        // disk synchronously before returning.
        SharedPreferences.Editor editor = getSharedPreferences("settings_prefs", MODE_PRIVATE).edit();
        editor.putBoolean("onboarding_done1", true);
        editor.commit();


        drawer = findViewById(R.id.drawer_layout);
        navView = findViewById(R.id.nav_view);
        // The drawer header's close button closes the end-side drawer, but only when it is open.
        ImageButton close = navView.getHeaderView(0).findViewById(R.id.close_drawer_button);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawer.isDrawerOpen(GravityCompat.END)) {
                    drawer.closeDrawer(GravityCompat.END);
                }
            }
        });
        // Sign-in state comes from preferences, except for APP_ID 9 and 11, which always count as
        // signed in here.
        signedIn = pref.getBoolean("signed_in", false);
        if (BuildConfig.APP_ID == 9 || BuildConfig.APP_ID == 11) {
            signedIn = true;
        }

        // When nothing is stored, the default record has empty id and name fields, seven tabs and
        // six categories. Tab and category addresses are percent-encoded paths ("%2F" for "/")
        // that loadFragment decodes later.
        String loginJson = pref.getString("logindetails_json",
                "{\"status\":\"success\",\"id\":\"\",\"first\":\"\",\"last\":\"\",\"tabs\":[{\"label\":\"Home\",\"url\":\"%2F\"},{\"label\":\"Profession\",\"url\":\"%2Fprofession\"},{\"label\":\"Practice\",\"url\":\"%2Fpractice\"},{\"label\":\"Clinical\",\"url\":\"%2Fclinical\"},{\"label\":\"Business\",\"url\":\"%2Fbusiness\"},{\"label\":\"Health\",\"url\":\"%2Fhealth\"},{\"label\":\"Analysis\",\"url\":\"%2Fanalysis\"}],\"category\":[{\"id\":\"63533\",\"parent\":null,\"label\":\"Analysis\",\"url\":\"%2Fanalysis\"},{\"id\":\"63535\",\"parent\":null,\"label\":\"Clinical\",\"url\":\"%2Fclinical\"},{\"id\":\"63540\",\"parent\":null,\"label\":\"Profession\",\"url\":\"%2Fprofession\"},{\"id\":\"63536\",\"parent\":null,\"label\":\"Business\",\"url\":\"%2Fbusiness\"},{\"id\":\"63537\",\"parent\":null,\"label\":\"Health+%26+NHS\",\"url\":\"%2Fhealth-and-nhs\"},{\"id\":\"63538\",\"parent\":null,\"label\":\"Practice\",\"url\":\"%2Fpractice\"}]}");
        Gson gson = new Gson();
        details = gson.fromJson(loginJson, LoginDetails.class);
        // Stored tabs are used unless APP_ID is 3. APP_ID 3 and a missing or empty tab list both
        // get the same fixed seven tabs, which match the tabs in the default record.
        if (details != null && details.getTabs() != null && details.getTabs().size() > 0) {
            if (BuildConfig.APP_ID != 3) {
                for (int i = 0; i < details.getTabs().size(); i++) {
                    bottomTabs.add(details.getTabs().get(i).getLabel());
                    tabLinks.add(details.getTabs().get(i).getUrl());
                }
            } else {
                bottomTabs.add("Home");
                bottomTabs.add("Profession");
                bottomTabs.add("Practice");
                bottomTabs.add("Clinical");
                bottomTabs.add("Business");
                bottomTabs.add("Health");
                bottomTabs.add("Analysis");

                tabLinks.add("%2F");
                tabLinks.add("%2Fprofession");
                tabLinks.add("%2Fpractice");
                tabLinks.add("%2Fclinical");
                tabLinks.add("%2Fbusiness");
                tabLinks.add("%2Fhealth");
                tabLinks.add("%2Fanalysis");
            }
        } else {
            bottomTabs.add("Home");
            bottomTabs.add("Profession");
            bottomTabs.add("Practice");
            bottomTabs.add("Clinical");
            bottomTabs.add("Business");
            bottomTabs.add("Health");
            bottomTabs.add("Analysis");

            tabLinks.add("%2F");
            tabLinks.add("%2Fprofession");
            tabLinks.add("%2Fpractice");
            tabLinks.add("%2Fclinical");
            tabLinks.add("%2Fbusiness");
            tabLinks.add("%2Fhealth");
            tabLinks.add("%2Fanalysis");
        }
        navView.setNavigationItemSelectedListener(this);

        // The horizontal bottom bar receives both parallel lists and reports clicks to
        // onItemClick.
        bottomNav = findViewById(R.id.bottom_nav_recyclerview);
        bottomNavAdapter = new BottomNavAdapter(this, bottomTabs, tabLinks);
        bottomNavAdapter.setClickListener(this);
        bottomNav.setLayoutManager(new CenterLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        bottomNav.setAdapter(bottomNavAdapter);
        // The override address takes priority over search. Both cases hide the bottom bar and keep
        // the sign-in check. A normal launch loads tab 0 with skipSignInCheck true, so the first
        // tab appears without a sign-in redirect.
        if (overrideUrl.length() > 0) {
            bottomNav.setVisibility(View.GONE);
            loadFragment(-2, false);
        } else if (isSearch) {
            bottomNav.setVisibility(View.GONE);
            loadFragment(-1, false);
        } else {
            loadFragment(0, true);
        }


        // The side menu is built after the first page is requested. It receives the sign-in flag,
        // the parsed details and the search flag.
        sideManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        sideNavAdapter = SideNavAdapter.newInstance(this, signedIn, details, isSearch);
        sideNavAdapter.setClickListener(this);
        sideRecycler = findViewById(R.id.side_nav_recycler);
        sideRecycler.setLayoutManager(sideManager);
        sideRecycler.setAdapter(sideNavAdapter);


    }

    @Override
    public void onBackPressed() {
        // Back is handled in this order: an open drawer closes first, then the fragment steps back
        // through its own history until isRoot is true, and only then does the default behaviour
        // finish the activity.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.END)) {
            drawer.closeDrawer(GravityCompat.END);
        } else {
            if (webFragment != null && !webFragment.isRoot()) {
                webFragment.goBack();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_drawer, menu);
        // The menu is kept so that onFragmentInteraction can show or hide the share item.
        this.menu = menu;
        // The share provider stays null if the inflated menu gives none; setShareIntent checks for
        // that.
        shareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menu.findItem(R.id.action_share));
        return true;
    }

    // Call to update the share intent
    private void setShareIntent(Intent shareIntent) {
        // Until the options menu is created there is no provider, and share intents sent before
        // then are dropped.
        if (shareActionProvider != null) {
            shareActionProvider.setShareIntent(shareIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // The settings action toggles the right-side drawer rather than opening a settings screen.
        if (id == R.id.action_settings) {
            if (drawer.isDrawerOpen(Gravity.RIGHT)) {
                drawer.closeDrawer(Gravity.RIGHT);
            } else {
                drawer.openDrawer(Gravity.RIGHT);
            }
            return true;
        }
        // The toolbar up arrow follows the same order as the hardware back button.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSideItemClick(View view, int sidePositionPressed, String data) {
        Log.d(TAG, "onSideItemClick: sidePositionPressed " + sidePositionPressed);
        // The drawer closes before any branch runs, including the ones that finish the activity.
        drawer.closeDrawer(GravityCompat.END);

        // A signed-in user goes to the home tab. Anyone else gets a sign-in screen, or onboarding
        // for APP_ID 3, in a new cleared task while this activity finishes.
        if (data.equalsIgnoreCase("avatar")) {
            if (Util.isLoggedIn(this)) {
                gotoMyHome();
            } else {
                Intent i;
                if (BuildConfig.APP_ID != 3) {
                    i = new Intent(this, SignInActivity.class);
                } else {
                    i = new Intent(this, OnboardingActivity.class);
                }
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            }
        } else if (data.equalsIgnoreCase("search")) {
            gotoSearch();
        } else if (data.equalsIgnoreCase("notifications")) {
            gotoNotifications();
        } else if (data.equalsIgnoreCase("terms")) {
            gotoTerms();
        } else if (data.equalsIgnoreCase("privacy")) {
            gotoPrivacy();
        } else if (data.equalsIgnoreCase("cookie")) {
            gotoCookies();
        } else if (data.equalsIgnoreCase("settings")) {
            gotoSettings();
        } else if (data.equalsIgnoreCase("logout")) {
            logout();
        } else {


            // Any other value is compared with each category id. Each matching category starts its
            // own new instance with that category's address.
            for (int i = 0; i < details.getCategory().size(); i++) {
                if (data.equalsIgnoreCase(details.getCategory().get(i).getId())) {
                    Log.d(TAG, "onSideItemClick: " + data);
                    Intent mainActivityNew = new Intent(this, MainDrawerActivity.class);

                    // An address containing "http" is passed as it is. Anything else is treated as
                    // a path and prefixed with the fixed base address, so a category path of
                    // "%2Fclinical" becomes the base followed by "%2Fclinical" and is decoded by
                    // the new instance.
                    if (details.getCategory().get(i).getUrl().contains("http")) {
                        mainActivityNew.putExtra("url", "" + details.getCategory().get(i).getUrl());
                    } else {
                        mainActivityNew.putExtra("url", "https://app.site-epsilon.example" + details.getCategory().get(i).getUrl());
                    }
                    startActivity(mainActivityNew);
                    // Only a secondary instance finishes. The main tabbed instance stays
                    // underneath, so back returns to it.
                    if (overrideUrl.length() > 0 || isSearch) {
                        finish();
                    }
                }
            }
        }
    }

    /**
     * A secondary instance replaces itself with a fresh instance that has no extras, which opens
     * on tab 0. The main instance selects tab 0 and reloads it, this time with the sign-in check.
     */
    private void gotoMyHome() {
        if (overrideUrl.length() > 0 || isSearch) {
            startActivity(new Intent(this, MainDrawerActivity.class));
            finish();
        } else {
            bottomNavAdapter.setSelected(0);
            loadFragment(0, false);
        }
    }

    /**
     * Opens the system notification settings for this app. From Android O the package goes in
     * EXTRA_APP_PACKAGE; from Lollipop up to O it goes in "app_package" and "app_uid" extras;
     * older releases open the app details screen through a "package:" URI.
     */
    private void gotoNotifications() {
        Intent intent = new Intent();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra("app_package", getPackageName());
            intent.putExtra("app_uid", getApplicationInfo().uid);
        } else {
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:" + getPackageName()));
        }
        startActivity(intent);
    }

    /**
     * Opens the privacy page in a new instance through the "url" extra, finishing this instance
     * only if it is a secondary one.
     */
    private void gotoPrivacy() {
        Intent mainActivityNew = new Intent(this, MainDrawerActivity.class);
        mainActivityNew.putExtra("url", "https://app.site-epsilon.example/privacy-policy");
        startActivity(mainActivityNew);
        if (overrideUrl.length() > 0 || isSearch) {
            finish();
        }
    }

    /**
     * Appends the user id from the login details to the profile edit path. With the default record
     * the id is empty, so the address ends with a slash.
     */
    private void gotoSettings() {
        Intent mainActivityNew = new Intent(this, MainDrawerActivity.class);
        mainActivityNew.putExtra("url", "https://app.site-epsilon.example/profile/edit/" + details.getId());
        startActivity(mainActivityNew);
        if (overrideUrl.length() > 0 || isSearch) {
            finish();
        }
    }

    /**
     * Opens the cookie policy page in a new instance, finishing this one only if it is a secondary
     * instance.
     */
    private void gotoCookies() {
        Intent mainActivityNew = new Intent(this, MainDrawerActivity.class);
        mainActivityNew.putExtra("url", "https://app.site-epsilon.example/cookie-policy");
        startActivity(mainActivityNew);
        if (overrideUrl.length() > 0 || isSearch) {
            finish();
        }
    }

    /**
     * Opens the terms page in a new instance, finishing this one only if it is a secondary
     * instance.
     */
    private void gotoTerms() {
        Intent mainActivityNew = new Intent(this, MainDrawerActivity.class);
        mainActivityNew.putExtra("url", "https://app.site-epsilon.example/terms-and-conditions");
        startActivity(mainActivityNew);
        if (overrideUrl.length() > 0 || isSearch) {
            finish();
        }
    }

    /**
     * Starts a search instance. onCreate only checks whether "is_search" is present, so the true
     * value is not used.
     */
    private void gotoSearch() {
        Intent mainActivityNew = new Intent(this, MainDrawerActivity.class);
        mainActivityNew.putExtra("is_search", true);
        startActivity(mainActivityNew);
        if (overrideUrl.length() > 0 || isSearch) {
            finish();
        }
    }

    /**
     * Clears the sign-in flag and both tokens, and replaces the login record with seven
     * account-area tabs and no categories. The next onCreate builds its bottom bar from those
     * tabs.
     */
    private void logout() {
        SharedPreferences.Editor editor = getSharedPreferences("settings_prefs", MODE_PRIVATE).edit();
        editor.putBoolean("signed_in", false);
        editor.putString("signed_in_token", "");
        editor.putString("signed_in_token2", "");
        editor.putString("logindetails_json", "{\"tabs\": [{\"label\": \"My Home\",\"url\": \"%2Fprofile%2Fview%2F\"},{\"label\": \"Revalidation Plan\",\"url\": \"%2Fprofile%2Fview%2F%2Frevalidation\"},{\"label\": \"Revalidation Record\",\"url\": \"%2Fprofile%2Fview%2F%2Fcourse\"},{\"label\": \"Add CPD Entry\",\"url\": \"%2Fprofile%2Fview%2F%2Faddlearning\"},{\"label\": \"Suggested learning\",\"url\": \"%2Fprofile%2Fview%2F%2Fsuggested\"},{\"label\": \"Modules\",\"url\": \"%2Fcategory%2Flearning\"},{\"label\": \"Videos\",\"url\": \"%2Ftag%2Fvideo-learning\"}]}");
        editor.commit();

        // From Lollipop, removeAllCookies runs asynchronously with no callback, and flush persists
        // the result. Older releases clear cookies inside a CookieSyncManager start, stop and sync
        // sequence.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().removeAllCookies(null);
            CookieManager.getInstance().flush();
        } else {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }

        // The sign-in screen depends on APP_ID: onboarding for 3, the PIN variant for 5, 11, 13
        // and 15, and the plain sign-in screen otherwise.
        Intent i;
        if (BuildConfig.APP_ID != 3) {
            if (BuildConfig.APP_ID == 13 || BuildConfig.APP_ID == 11 || BuildConfig.APP_ID == 5 || BuildConfig.APP_ID == 15) {
                i = new Intent(this, SignInActivityPin.class);
            } else {
                i = new Intent(this, SignInActivity.class);
            }
        } else {
            i = new Intent(this, OnboardingActivity.class);
        }
        // Together, NEW_TASK and CLEAR_TASK drop the whole back stack, so back cannot return to
        // signed-in pages after sign-out.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        finish();
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        // Unchecks the previously checked item so that no menu entry stays highlighted.
        if (navView.getCheckedItem() != null) {
            navView.getCheckedItem().setChecked(false);
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.END);

        if (id == R.id.sign_in) {
            Intent i;
            if (BuildConfig.APP_ID != 3) {
                i = new Intent(this, SignInActivity.class);
            } else {
                i = new Intent(this, OnboardingActivity.class);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        } else if (id == R.id.sign_out) {
            SharedPreferences.Editor editor = getSharedPreferences("settings_prefs", MODE_PRIVATE).edit();
            editor.putBoolean("signed_in", false);
            editor.putString("signed_in_token", "");
            editor.putString("signed_in_token2", "");
            editor.putString("logindetails_json", "{\"tabs\": [{\"label\": \"My Home\",\"url\": \"%2Fprofile%2Fview%2F\"},{\"label\": \"Revalidation Plan\",\"url\": \"%2Fprofile%2Fview%2F%2Frevalidation\"},{\"label\": \"Revalidation Record\",\"url\": \"%2Fprofile%2Fview%2F%2Fcourse\"},{\"label\": \"Add CPD Entry\",\"url\": \"%2Fprofile%2Fview%2F%2Faddlearning\"},{\"label\": \"Suggested learning\",\"url\": \"%2Fprofile%2Fview%2F%2Fsuggested\"},{\"label\": \"Modules\",\"url\": \"%2Fcategory%2Flearning\"},{\"label\": \"Videos\",\"url\": \"%2Ftag%2Fvideo-learning\"}]}");
            editor.commit();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().removeAllCookies(null);
                CookieManager.getInstance().flush();
            } else {
                CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(this);
                cookieSyncMngr.startSync();
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.removeAllCookie();
                cookieManager.removeSessionCookie();
                cookieSyncMngr.stopSync();
                cookieSyncMngr.sync();
            }

            Intent i;
            if (BuildConfig.APP_ID != 3) {
                i = new Intent(this, SignInActivity.class);
            } else {
                i = new Intent(this, OnboardingActivity.class);
            }
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        } else if (id == R.id.search) {
            Intent mainActivityNew = new Intent(this, MainDrawerActivity.class);
            mainActivityNew.putExtra("is_search", true);
            startActivity(mainActivityNew);
            if (overrideUrl.length() > 0 || isSearch) {
                finish();
            }

        } else if (id == R.id.terms) {
            Intent mainActivityNew = new Intent(this, MainDrawerActivity.class);
            mainActivityNew.putExtra("url", "https://app.site-epsilon.example/terms-and-conditions");
            startActivity(mainActivityNew);
            if (overrideUrl.length() > 0 || isSearch) {
                finish();
            }

        } else if (id == R.id.privacy) {
            Intent mainActivityNew = new Intent(this, MainDrawerActivity.class);
            mainActivityNew.putExtra("url", "https://app.site-epsilon.example/privacy-policy");
            startActivity(mainActivityNew);
            if (overrideUrl.length() > 0 || isSearch) {
                finish();
            }

        } else if (id == R.id.cookie) {
            Intent mainActivityNew = new Intent(this, MainDrawerActivity.class);
            mainActivityNew.putExtra("url", "https://app.site-epsilon.example/cookie-policy");
            startActivity(mainActivityNew);
            if (overrideUrl.length() > 0 || isSearch) {
                finish();
            }

        } else if (id == R.id.notification) {
            Intent intent = new Intent();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra("app_package", getPackageName());
                intent.putExtra("app_uid", getApplicationInfo().uid);
            } else {
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse("package:" + getPackageName()));
            }
            startActivity(intent);
        }


        // Returning true marks the item as handled even when its id matched no branch.
        return true;
    }

    /**
     * selected is -2 for the override address, -1 for search, 0 to 7 for a bottom tab, 8 and 9 for
     * fixed pages, and any other value for tab 0. With skipSignInCheck false, a logged-out user is
     * sent to sign-in for account pages.
     */
    public void loadFragment(int selected, boolean skipSignInCheck) {
        switch (selected) {
            case -2:
                try {
                    // URLDecoder turns "%2F" into "/" and "+" into a space. Every Java runtime
                    // supports UTF-8, so the fallback to the raw address is not expected to run.
                    selectedUrl = URLDecoder.decode(overrideUrl, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    selectedUrl = overrideUrl;
                }
                break;
            case -1:
                if (BuildConfig.APP_ID == 3) {
                    selectedUrl = "https://app.site-epsilon.example/search/newsearch";
                } else {
                    selectedUrl = "https://app.site-epsilon.example/search/result";
                }
                break;
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
                // For tab positions, selected must be below tabLinks.size(), or get throws. With
                // the default tabs, 2 gives the base address plus "%2Fpractice", which the replace
                // below turns into "/practice".
                selectedUrl = "https://app.site-epsilon.example" + tabLinks.get(selected);
                break;
            case 8:
                selectedUrl = "https://app.site-epsilon.example/search/newsearch";
                break;
            case 9:
                selectedUrl = "https://app.site-epsilon.example/content-test-for-pnn-app";
                break;
            default:
                selectedUrl = "https://app.site-epsilon.example" + tabLinks.get(0);
                break;
        }

        // Only "%2F" is decoded here; other percent escapes in tab links stay as they are.
        selectedUrl = selectedUrl.replace("%2F", "/");
        // Unless APP_ID is 3 or the check is skipped, a logged-out user asking for a profile view
        // page gets the sign-in screen. The method then returns early, so the current fragment
        // stays in place.
        if (BuildConfig.APP_ID != 3 && !skipSignInCheck) {
            boolean loggedIn = Util.isLoggedIn(this);
            if (!loggedIn && selectedUrl.startsWith("https://app.site-epsilon.example/profile/view")) {
                startActivity(new Intent(this, SignInActivity.class));
                return;
            }
        }

        // The up button is turned off only on the main tabbed instance; search and override
        // instances leave the toolbar unchanged.
        if (!isSearch) {
            if (overrideUrl != null && overrideUrl.length() > 0) {
                Log.d(TAG, "loadFragment: Should have back");
            } else {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    getSupportActionBar().setHomeButtonEnabled(false);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                }
            }
        } else {
            Log.d(TAG, "loadFragment: Should have back");
        }
        // A new fragment is created on every call, and the field is updated before the transaction
        // is committed, so back handling targets the new page.
        webFragment = MainWebFragment.newInstance(selectedUrl);

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_holder, webFragment);
        ft.commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {
        Log.i(TAG, "onFragmentInteraction: " + uri.toString());
        setShareIntent(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, uri.toString()));
        if (webFragment != null) {
            MenuItem shareItem = menu.findItem(R.id.action_share);
            // On the main instance's loaded page the share item and up arrow are hidden along with
            // the fragment's own navigation. Any other page, or any page in a secondary instance,
            // shows the share item.
            if (selectedUrl.equalsIgnoreCase(uri.toString()) && !isSearch && overrideUrl.length() <= 0) {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    getSupportActionBar().setHomeButtonEnabled(false);
                    getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    webFragment.setNavVisible(false);
                    shareItem.setVisible(false);
                }
            } else {
                if (getSupportActionBar() != null) {
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                    shareItem.setVisible(true);

                    // Pages under the base address get the toolbar up arrow and hide the
                    // fragment's navigation. Other hosts show the fragment's navigation and no up
                    // arrow.
                    if (webFragment.getUrl().contains("https://app.site-epsilon.example")) {
                        webFragment.setNavVisible(false);
                        getSupportActionBar().setHomeButtonEnabled(true);
                        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                    } else {
                        webFragment.setNavVisible(true);
                        getSupportActionBar().setHomeButtonEnabled(false);
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    }
                }
            }
        }

    }

    @Override
    public void onItemClick(View view, int position) {
        Log.i(TAG, "onItemClick: " + position);

        bottomNavAdapter.setSelected(position);
        loadFragment(position, false);

        LinearLayoutManager layoutManager = ((LinearLayoutManager) bottomNav.getLayoutManager());
        int firstItem = layoutManager.findFirstVisibleItemPosition();
        int lastItem = layoutManager.findLastVisibleItemPosition();
        // Half the span of visible positions, for example first 2 and last 6 give 2.
        int centralIndex = (lastItem - firstItem) / 2;

        bottomNav.smoothScrollToPosition(position);
        bottomNav.setScrollX(centralIndex);
    }
}

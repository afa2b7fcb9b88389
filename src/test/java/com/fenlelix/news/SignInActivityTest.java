/*
 * Runs SignInActivity against a local SignInServer whose URL replaces the app's sign_in_url
 * preference, so each sign-in is a real HTTP post. submit() fills the form and then waits for the
 * result. A matching email and password must store the cookies and the account JSON, then restart
 * the main screen with that account. An empty field or a wrong password must store and start
 * nothing. The server is stopped and Picasso reset after each test.
 */
package com.fenlelix.news;

import static com.fenlelix.news.TestApp.next;
import static com.fenlelix.news.TestApp.prefs;
import static com.fenlelix.news.TestApp.rows;
import static com.fenlelix.news.TestApp.start;
import static com.fenlelix.news.TestApp.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.fenlelix.news.stubs.SignInServer;
import com.fenlelix.news.ui.activity.MainDrawerActivity;
import com.fenlelix.news.ui.activity.SignInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    private SignInServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; the users file path is resolved against the
        // working directory of the test run.
        server = SignInServer.start(0, Paths.get("stubs/users.json"));
        prefs().edit().putString("sign_in_url", server.url()).commit();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        TestApp.resetPicasso();
    }

    @Test
    public void signInStoresTheSessionAndRestartsWithTheAccount() throws Exception {
        SignInActivity activity = submit("alice@example.com", "alice-password-1");
        Intent main = next(activity);
        assertEquals(MainDrawerActivity.class.getName(), main.getComponent().getClassName());
        int cleared = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        // The main screen must be started in a new, cleared task; the mask ignores any other
        // flags.
        assertEquals(cleared, main.getFlags() & cleared);
        assertTrue(prefs().getBoolean("signed_in", false));
        HashSet<String> tokens = new HashSet<>(Arrays.asList(prefs().getString("signed_in_token", ""),
                prefs().getString("signed_in_token2", "")));
        // The two cookies can be stored in either order, so both go into a set. Removing user=1001
        // must succeed, and the one left must be the session cookie, whose value is random on each
        // sign-in.
        assertTrue(tokens.toString(), tokens.remove("user=1001") && tokens.iterator().next().startsWith("session="));
        assertTrue(prefs().getString("logindetails_json", "").contains("\"label\":\"Alice Example\""));

        // The restarted screen shows the account row with its avatar, which needs Picasso's
        // provider to be set up first.
        TestApp.picasso();
        MainDrawerActivity restarted = start(main);
        assertEquals("My Home", tab(restarted, 0).getText().toString());
        assertEquals(Arrays.asList("Alice Example_", "Search_", "Clinical", "Practice", "Analysis_"), rows(restarted).subList(0, 5));
    }

    @Test
    public void anEmptyFieldSendsNothingAndAWrongPasswordStoresNothing() throws Exception {
        SignInActivity empty = submit("alice@example.com", "");
        // An empty password only sets an error on the field, so submit() found no toast and waited
        // its full two seconds.
        assertNotNull(((EditText) empty.findViewById(R.id.password)).getError());
        SignInActivity wrong = submit("alice@example.com", "wrong");
        assertEquals("Sign in failed", ShadowToast.getTextOfLatestToast());
        // Only the wrong password was answered: the empty field sent nothing.
        assertEquals(1, ShadowToast.shownToastCount());
        assertFalse(prefs().contains("signed_in"));
        // A failed sign-in starts no other activity.
        assertNull(next(wrong));
    }

    // Fills the form, taps Sign in and waits for the answer to reach the main thread.
    private static SignInActivity submit(String email, String password) throws InterruptedException {
        SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.email)).setText(email);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.sign_in_button).performClick();
        // Waits at most 40 rounds of 50 ms, about two seconds, until a toast appears or the
        // activity finishes. The sleep lets real time pass for the HTTP round trip, which the
        // paused looper does not advance, and idle() then runs any work posted to the main looper.
        // A toast left by an earlier submit in the same test would end the loop at once, so the
        // empty submit has to come first.
        for (int i = 0; i < 40 && ShadowToast.getLatestToast() == null && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            TestApp.idle();
        }
        return activity;
    }
}

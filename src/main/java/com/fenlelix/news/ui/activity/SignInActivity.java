/*
 * Runs the email and password sign-in screen. A tap checks that both fields are filled, then a
 * background thread sends a URL-encoded form POST to the configured sign-in URL. On success the
 * thread keeps the first two Set-Cookie name=value pairs and the response body. It hands them to
 * the main thread, which saves them with the signed-in flag in "settings_prefs" and replaces the
 * task with MainDrawerActivity. Any other response code or I/O error only shows a toast, also from
 * the main thread.
 */
package com.fenlelix.news.ui.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.fenlelix.news.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * Posts the email and password to the sign-in URL. On a 200 answer the session cookies and the
 * login JSON are stored and MainDrawerActivity starts as a new task; otherwise a toast says it
 * failed and nothing is stored.
 */
public class SignInActivity extends AppCompatActivity {

    /**
     * These fields are set in onCreate and read by the click listener.
     */
    private EditText email;
    private EditText password;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);

        email = findViewById(R.id.email);
        password = findViewById(R.id.password);
        Button signInButton = findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String emailText = email.getText().toString();
                String passwordText = password.getText().toString();
                // Both empty fields are marked, and nothing is sent until both are filled in.
                if (emailText.isEmpty()) {
                    email.setError("Required");
                }
                if (passwordText.isEmpty()) {
                    password.setError("Required");
                }
                if (!emailText.isEmpty() && !passwordText.isEmpty()) {
                    // Each tap with both fields filled starts a new request, even if one is
                    // already running.
                    signIn(emailText, passwordText);
                }
            }
        });
    }

    /**
     * The request runs on its own thread; the outcome is handled back on the main thread.
     */
    private void signIn(final String emailText, final String passwordText) {
        // A URL stored under "sign_in_url" replaces the built-in default, for example to point at
        // another server.
        final String signInUrl = getSharedPreferences("settings_prefs", MODE_PRIVATE)
                .getString("sign_in_url", "https://app.site-epsilon.example/api/login");
        // Android does not allow network calls on the main thread. This thread does the whole
        // request and posts every UI change back with runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection conn = null;
                try {
                    // Both values are URL-encoded so that "&" or "=" in a password cannot break
                    // the form. For example, "a+b@x" is sent as "a%2Bb%40x".
                    byte[] form = ("email=" + URLEncoder.encode(emailText, "UTF-8")
                            + "&password=" + URLEncoder.encode(passwordText, "UTF-8")).getBytes("UTF-8");
                    conn = (HttpURLConnection) new URL(signInUrl).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    // The body must be fully written and the stream closed before getResponseCode,
                    // which is what sends the request and waits for the answer.
                    OutputStream out = conn.getOutputStream();
                    out.write(form);
                    out.close();

                    // Only exactly 200 counts as success. Any other code, including other 2xx
                    // codes, is treated as a failure.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        // The header name keeps the server's case (e.g. "Set-cookie"), and a
                        // plain JVM's map does not ignore case, so the key is matched by hand.
                        List<String> cookies = null;
                        // If several header entries match, the last one wins. If the server sends
                        // no cookies, cookies stays null.
                        for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                            if ("Set-Cookie".equalsIgnoreCase(header.getKey())) {
                                cookies = header.getValue();
                            }
                        }
                        // Missing cookies become "" rather than null, so the stored token strings
                        // are always non-null.
                        final String token = cookiePair(cookies, 0);
                        final String token2 = cookiePair(cookies, 1);
                        // The body is read on this thread, before moving to the UI thread, because
                        // reading it is network I/O.
                        final String body = readBody(conn.getInputStream());
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onSignedIn(token, token2, body);
                            }
                        });
                    } else {
                        // The server's error body is not read, and no preference is touched on
                        // this path.
                        showFailure();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    showFailure();
                } finally {
                    if (conn != null) {
                        // This runs on both the success and the failure path. The body has already
                        // been read fully by then.
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }

    /**
     * commit() writes synchronously, so MainDrawerActivity reads the new login on its onCreate.
     */
    private void onSignedIn(String token, String token2, String loginJson) {
        SharedPreferences.Editor editor = getSharedPreferences("settings_prefs", MODE_PRIVATE).edit();
        // The flag and the tokens are written together in one commit, so MainDrawerActivity sees
        // the whole new login or none of it.
        editor.putBoolean("signed_in", true);
        editor.putString("signed_in_token", token);
        editor.putString("signed_in_token2", token2);
        editor.putString("logindetails_json", loginJson);
        editor.commit();

        // NEW_TASK together with CLEAR_TASK empties the back stack, so back from the main screen
        // cannot return to sign-in.
        Intent i = new Intent(this, MainDrawerActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(i);
        // Finishing as well removes the sign-in screen from this task.
        finish();
    }

    private void showFailure() {
        // Called from the worker thread, so the toast is posted to the main thread, where Toast
        // must be shown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(SignInActivity.this, "Sign in failed", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The "name=value" part of the cookie at index, e.g. "session=abc" from "session=abc; Path=/".
     * A missing cookie gives "".
     */
    private static String cookiePair(List<String> cookies, int index) {
        // For example, with the single cookie "a=1; Path=/", index 0 gives "a=1" and index 1 gives
        // "".
        if (cookies == null || cookies.size() <= index) {
            return "";
        }
        String cookie = cookies.get(index);
        int end = cookie.indexOf(';');
        // A cookie with no attributes is returned whole. For example, "uid=7" stays "uid=7".
        return end < 0 ? cookie : cookie.substring(0, end);
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        // Reads in 4 KB chunks until the stream ends, so the whole body is held in memory.
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        // The body is always decoded as UTF-8, whatever charset the response headers name.
        return bytes.toString("UTF-8");
    }
}

package com.fenlelix.news;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.fenlelix.news.ui.activity.MainDrawerActivity;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The app's start in its host here, Robolectric (mvn -B test -Dtest=LaunchApp): launches
 * MainDrawerActivity as a tap on the app's icon would, prints what the screen shows and writes
 * target/screen.png. It asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    @Test
    public void launch() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class, "com.fenlelix.news.com.squareup.picasso");
        Intent icon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.fenlelix.news", MainDrawerActivity.class.getName());
        MainDrawerActivity activity = Robolectric.buildActivity(MainDrawerActivity.class, icon).setup().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(GravityCompat.END, false);
        shadowOf(Looper.getMainLooper()).idle();

        WebView web = activity.findViewById(R.id.web_view);
        System.out.println("Page: " + shadowOf(web).getLastLoadedUrl());
        System.out.println("Bottom tabs: " + texts(activity.findViewById(R.id.bottom_nav_recyclerview), new StringBuilder()));
        System.out.println("Side menu: " + texts(activity.findViewById(R.id.side_nav_recycler), new StringBuilder()));
        System.out.println("Version: " + ((TextView) activity.findViewById(R.id.version_info)).getText());

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        if (view instanceof TextView) {
            out.append(out.length() > 0 ? " | " : "").append(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }
}

/*
 * Launches the app under Robolectric the way a launcher tap would, on a 360 by 640 dp xhdpi
 * screen. It opens the side menu, prints the page, the bottom tabs, the menu rows and the version
 * text, and saves the drawn screen as a PNG. It reads the screen through the shared TestApp
 * helpers and records what appears without checking it.
 */
package com.fenlelix.news;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlelix.news.ui.activity.MainDrawerActivity;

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
        TestApp.picasso();
        Intent icon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.fenlelix.news", MainDrawerActivity.class.getName());
        // setup() takes the activity through create, start, resume and a visible layout, so views
        // have sizes before they are read and drawn.
        MainDrawerActivity activity = Robolectric.buildActivity(MainDrawerActivity.class, icon).setup().get();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The menu opens from the end side. Passing false skips the animation, so draining the
        // main looper leaves it fully open.
        drawer.openDrawer(GravityCompat.END, false);
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView tabs = activity.findViewById(R.id.bottom_nav_recyclerview);
        String tabTexts = "";
        // getChildCount counts only the rows laid out on screen, so tabs scrolled past the right
        // edge are not printed.
        for (int i = 0; i < tabs.getChildCount(); i++) {
            tabTexts += TestApp.tab(activity, i).getText() + (TestApp.tab(activity, i).isSelected() ? " (selected) | " : " | ");
        }
        System.out.println("Page: " + TestApp.page(activity));
        System.out.println("Bottom tabs: " + tabTexts);
        System.out.println("Side menu (_ is a separator): " + TestApp.rows(activity));
        System.out.println("Version: " + ((TextView) activity.findViewById(R.id.version_info)).getText());

        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the size of the laid-out window. Native graphics mode is what makes
        // this drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // This path is relative to the working directory, which is the project root when the test
        // runs from Maven.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }
}

/*
 * Checks under Robolectric that SearchActivity loads its search page into the web view, and that
 * tapping the toolbar's navigation icon finishes the activity.
 */
package com.fenlelix.news;

import static com.fenlelix.news.TestApp.idle;
import static com.fenlelix.news.TestApp.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ImageButton;

import androidx.appcompat.widget.Toolbar;

import com.fenlelix.news.ui.activity.SearchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void loadsTheSearchPageAndItsNavigationIconGoesBack() {
        SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Runs pending main-looper work before page() reads the URL the web view was last asked to
        // load.
        idle();
        assertEquals("https://learning.newsportal.example/search/newsearch", page(activity));
        Toolbar toolbar = activity.findViewById(R.id.sign_up_toolbar);
        // Toolbar shows its navigation icon as an ImageButton child, so each such child is clicked
        // instead of looking the icon up by id.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertTrue(activity.isFinishing());
    }
}

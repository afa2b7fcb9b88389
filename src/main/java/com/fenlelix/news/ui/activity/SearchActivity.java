/*
 * Shows a screen whose body is a MainWebFragment opened on a fixed search page, under a toolbar
 * whose navigation button goes back. onCreate sets the layout, installs the toolbar as the action
 * bar with an up arrow and an empty title, then puts the fragment into the content_holder
 * container. The fragment interaction callback has an empty body.
 */
package com.fenlelix.news.ui.activity;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;

import com.fenlelix.news.R;
import com.fenlelix.news.ui.fragment.MainWebFragment;

public class SearchActivity extends AppCompatActivity implements MainWebFragment.OnFragmentInteractionListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_search);

        Toolbar toolbar = findViewById(R.id.sign_up_toolbar);
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // An empty title keeps the activity label off the toolbar, leaving only the up arrow.
        setTitle("");

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        String url = "https://learning.newsportal.example/search/newsearch";
        MainWebFragment fragment = MainWebFragment.newInstance(url);
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // replace drops any fragment already in the container, so only this search fragment is
        // shown there.
        ft.replace(R.id.content_holder, fragment);
        ft.commit();
    }

    @Override
    public void onFragmentInteraction(Uri uri) {

    }
}

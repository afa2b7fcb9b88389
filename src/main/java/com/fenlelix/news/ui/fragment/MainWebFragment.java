/*
 * Shows one site URL in a WebView that follows links in place and reports each finished page to
 * its host activity. The URL travels in the fragment arguments set by newInstance, and
 * onCreateView loads it. JavaScript and DOM storage are enabled and full-screen video is routed
 * into MainDrawerActivity. The host decides when the Back and Forward bar shows through
 * setNavVisible. It drives history with isRoot and goBack, and reads the current page with getUrl.
 * These view-backed methods must only be called after onCreateView has run.
 */
package com.fenlelix.news.ui.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.fenlelix.news.R;
import com.fenlelix.news.ui.activity.MainDrawerActivity;

/**
 * Shows one of the site's pages in a WebView, with a Back and Forward bar for pages off the
 * app's host. The host activity hears of every finished page through OnFragmentInteractionListener.
 */
public class MainWebFragment extends Fragment {

    private static final String ARG_URL = "url";

    /**
     * Set in onAttach and cleared in onDetach, so page reports only reach a host that is attached.
     */
    private OnFragmentInteractionListener mListener;
    private WebView webView;
    /**
     * The Back and Forward bar. Its visibility is left as the layout sets it until the host calls
     * setNavVisible.
     */
    private View navBar;

    /**
     * The URL is put in the arguments rather than a field, because Android restores the arguments
     * when it recreates the fragment.
     */
    public static MainWebFragment newInstance(String url) {
        MainWebFragment fragment = new MainWebFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_web, container, false);
        navBar = view.findViewById(R.id.web_nav);
        webView = view.findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // With a client set, links open inside this WebView; each finished page is reported.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (mListener != null) {
                    // This is called for every finished page, including redirects and pages
                    // reached by Back or Forward, so the host can update its toolbar each time.
                    mListener.onFragmentInteraction(Uri.parse(url));
                }
            }
        });
        // Full-screen video goes into the host's fullscreenVideoLayout; only MainDrawerActivity
        // has one.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onShowCustomView(View customView, CustomViewCallback callback) {
                // Under any other host a full-screen request is ignored and the video stays in the
                // page.
                if (getActivity() instanceof MainDrawerActivity) {
                    FrameLayout layout = ((MainDrawerActivity) getActivity()).fullscreenVideoLayout;
                    // The same layout is reused each time. onHideCustomView empties it, so only
                    // one video view is inside at a time.
                    layout.addView(customView);
                    layout.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onHideCustomView() {
                if (getActivity() instanceof MainDrawerActivity) {
                    FrameLayout layout = ((MainDrawerActivity) getActivity()).fullscreenVideoLayout;
                    layout.removeAllViews();
                    layout.setVisibility(View.GONE);
                }
            }
        });
        view.findViewById(R.id.web_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goBack();
            }
        });
        view.findViewById(R.id.web_forward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                webView.goForward();
            }
        });
        // The fragment must be created through newInstance. Otherwise getArguments is null and
        // this throws.
        webView.loadUrl(getArguments().getString(ARG_URL));
        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener. Attaching to any other context
        // throws ClassCastException.
        mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public void setNavVisible(boolean visible) {
        // navBar is only set in onCreateView. Calling this before the view exists throws.
        navBar.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public String getUrl() {
        return webView.getUrl();
    }

    // True when there is no page to go back to.
    public boolean isRoot() {
        return !webView.canGoBack();
    }

    public void goBack() {
        webView.goBack();
    }

    // hosts hear of each page that finishes loading
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}

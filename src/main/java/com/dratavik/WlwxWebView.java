/*
 * Hosts one WebView inside a fragment, with a progress bar that follows page loading. onCreateView
 * inflates the layout once and sets up the WebView through initWebViewSettings. The clients set up
 * there block requests to a few hosts and let only certain account and payment URLs open inside
 * the view. loadUrl is how callers open a page, and it does nothing until onCreateView has run.
 */
package com.dratavik;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.yylandroid.openvpn.R;

public class WlwxWebView extends MyFragment {
    private View mView;
    private WebView mWebView;
    private ProgressBar pgView;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in mView and returned on later calls, so the same WebView and
        // its loaded page are reused when the fragment's view is asked for again.
        if (mView != null)
            return mView;
        mView = inflater.inflate(R.layout.wlwx_webview, null);
        mWebView = mView.findViewById(R.id.wlwx_webview);
        pgView = mView.findViewById(R.id.progressBar1);
        // Settings are applied after pgView is found, because the progress callback installed here
        // writes to pgView.
        initWebViewSettings(mWebView);
        return mView;
    }
    @SuppressLint("SetJavaScriptEnabled")
    private void initWebViewSettings(WebView webView) {
        WebSettings webSettings = webView.getSettings();

        webView.requestFocusFromTouch();

        // From API 17 on, media may start playing without a user tap.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            webSettings.setMediaPlaybackRequiresUserGesture(false);

        // 设置支持js
        webSettings.setJavaScriptEnabled(true);
        // 使用插件
        webSettings.setPluginState(PluginState.ON);
        // 将图片调整到适合屏幕的大小
        webSettings.setUseWideViewPort(true);
        // 将图片调整到适合webview的大小
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLayoutAlgorithm(LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.supportMultipleWindows();// 多窗口
        webSettings.setSupportMultipleWindows(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);//优先使用缓存：
        webSettings.setAllowFileAccess(true);// 设置允许访问文件数据
        webSettings.setNeedInitialFocus(true);

        // Images load on their own from KitKat on; on older releases automatic image loading is
        // turned off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webSettings.setLoadsImagesAutomatically(true);
        } else {
            webSettings.setLoadsImagesAutomatically(false);
        }
        webSettings.setNeedInitialFocus(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                Log.i("WebView", "request->" + url);
                // A matching request gets an empty response with no MIME type, encoding or data,
                // so that resource is blocked while the rest of the page keeps loading.
                if (url.contains("googlevideo.com") || url.contains("books.google.com") || url.contains("store.google.com"))
                    return new WebResourceResponse(null, null, null);
                return super.shouldInterceptRequest(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.i("WebView", "url->" + url);
                if (url.contains("account.google.com")) {
                    view.loadUrl(url);
                } else if (url.contains("pay.google.com/payments")) {
                    view.loadUrl(url);
                } else {
                    if (url.contains("play.google.com/store/paymentmethods")) {
                        view.loadUrl(url);
                    }

                }
                // Returning true stops the WebView from navigating by itself, so only URLs
                // matching the three patterns above are loaded and every other link tap is
                // dropped.
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int progress) {
                // At 100 the bar is hidden; any lower value shows it at that value, so 40 shows
                // the bar at 40.
                if (progress == 100) {
                    pgView.setVisibility(View.GONE);
                } else {
                    pgView.setVisibility(View.VISIBLE);
                    pgView.setProgress(progress);
                }
            }
        });

    }

    public void loadUrl(String url) {
        // mWebView is null until onCreateView runs, so earlier calls are ignored.
        if(mWebView != null) {
            mWebView.loadUrl(url);
            mWebView.reload();
        }
    }
    @Override
    public String fragmentName() {
        return "WlwxWebView";
    }
}

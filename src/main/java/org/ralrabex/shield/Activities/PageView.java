/*
 * Opens a WebView and posts a login form to a remote page. onCreate configures the view, with
 * JavaScript, DOM storage, zoom, a wide viewport and third-party cookies enabled and the cache
 * cleared. It then resets the shared params builder, adds the username, password and a return URL
 * through addParam, and sends them as a POST body.
 */
package org.ralrabex.shield.Activities;

import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLEncoder;

import org.ralrabex.shield.R;
import org.ralrabex.shield.utils.LogHelper;

public class PageView extends BaseActivity {
    /**
     * Static and shared by all instances; onCreate recreates it, so addParam only works after
     * onCreate has run.
     */
    private static StringBuilder params;

    /**
     * Appends "&name=value" with the value URL-encoded as UTF-8, so "a b" for uname becomes
     * "&uname=a+b"; a null value is skipped with a warning.
     */
    public void addParam(String name, String value) {
        try {
            if (value != null) {
                params.append(String.format("&%s=%s", name, URLEncoder.encode(value, "UTF-8")));
            } else {
                LogHelper.logWarn("shieldx_PageView", "addParam " + name + " was empty");
            }
        } catch (Exception e) {
            logger.logException("shieldx_PageView", "addPrams", e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_view);

        WebView pageView = findViewById(R.id.pageView);
        pageView.setWebViewClient(new WebViewClient());
        params = new StringBuilder();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptThirdPartyCookies(pageView, true);
        WebSettings webSettings = pageView.getSettings();
        pageView.getSettings().setJavaScriptEnabled(true);
        pageView.getSettings().setLoadWithOverviewMode(true);
        pageView.getSettings().setUseWideViewPort(true);
        pageView.getSettings().setBuiltInZoomControls(true);
        pageView.clearCache(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setDomStorageEnabled(true);

        pageView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        addParam("uname", settings.getUsername());
        addParam("pword", settings.getPassword());
        addParam("url", "https://www.site.example/ucp.php?i=ucp_profile&mode=avatar");
        // The body starts with "&", for example "&uname=…&pword=…&url=…", and postUrl sends it as
        // a POST.
        pageView.postUrl("https://www.site.example/member/shieldx_loginv3.php", params.toString().getBytes());

    }
}

/*
 * Watches the login WebView. It shows the fragment's spinner while each page loads and hides it
 * when the page finishes. It also intercepts the OAuth redirect and hands its URL to
 * LoginFragment.handleRedirect on the main thread instead of loading it.
 */
package app.chat.ui;

import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import executor.AppExecutors;

class LoginWebViewClient extends WebViewClient {

    private final LoginFragment fragment;
    private final WebView webView;
    private final TextView logOutView;
    LoginWebViewClient(LoginFragment fragment, WebView webView, TextView logOutView) {
        this.fragment = fragment;
        this.webView = webView;
        this.logOutView = logOutView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The spinner is hidden only while the fragment is still attached.
        if (fragment.isAdded()) AppExecutors.mainThread().execute(new Runnable() {
            @Override
            public void run() {
                LoginFragment.getProgressBar(fragment).setVisibility(View.GONE);
            }
        });

        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (fragment.isAdded()) AppExecutors.mainThread().execute(new Runnable() {
            @Override
            public void run() {
                LoginFragment.getProgressBar(fragment).setVisibility(View.VISIBLE);
            }
        });
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, final String url) {
        // OAuth redirect back to the app's redirect URI
        if (fragment.isAdded() && url.contains("https://login-redirect.example")) {

            // The call is posted rather than made directly, so handleRedirect runs on the main
            // thread.
            AppExecutors.mainThread().execute(new Runnable() {
            @Override
            public void run() {
                fragment.handleRedirect(url, webView, logOutView);
            }
        });}
        // Returning true for the redirect URL stops the WebView from loading it, even when the
        // fragment is detached and nothing handles it; other URLs load normally.
        return url.contains("https://login-redirect.example");
    }
}

/*
 * Runs an OAuth authorization-code login inside a full-screen dialog that holds a WebView, and
 * offers a logout link when the app is already signed in. onCreateView clears cookies and cache,
 * attaches a LoginWebViewClient and loads the authorize page. The client spots the redirect and
 * calls handleRedirect on the main thread. handleRedirect exchanges the code for access and
 * refresh tokens, stores them in AppSettings, then fetches the user name with the new token.
 * Results reach the host activity through the FragmentListener captured in onAttach, and both
 * success and failure paths close the dialog.
 */
package app.chat.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDialogFragment;
import lib.ui.toast.MessageToast;
import executor.AppExecutors;
import okhttp3.Response;

import java.io.IOException;
import java.util.Objects;
import java.util.Random;

import org.json.JSONObject;
import org.telnovik.R;
import org.telnovik.view.activity.MainActivity;

import app.net.api.HttpRequests;
import app.scroll.FragmentListener;
import app.chat.emoticon.AppSettings;

/**
 * Login screen that runs an OAuth authorization-code flow in an embedded WebView.
 * LoginWebViewClient catches the redirect and passes its URL to handleRedirect. handleRedirect swaps the code
 * for tokens, then fetches the user name.
 */
public class LoginFragment extends AppCompatDialogFragment {

    /**
     * Host activity captured in onAttach; the callbacks report to it through onLogin, onLogout or
     * onLoginError.
     */
    public FragmentListener listener;
    /**
     * Spinner shown while a page loads or tokens are being fetched; LoginWebViewClient reaches it
     * through getProgressBar.
     */
    public ProgressBar progressBar;

    public static LoginFragment newInstance() {
        return new LoginFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Any exception from the superclass call is caught and dropped, so creation carries on.
        try {
            super.onActivityCreated(savedInstanceState);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement FragmentListener; otherwise the cast fails and is rethrown with
        // a message naming the context.
        try {
            listener = (FragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.login_fragment, container, false);
        progressBar = v.findViewById(R.id.progressBar_login);

        final TextView logOutView = v.findViewById(R.id.logOutView);
        final WebView webView = v.findViewById(R.id.mchatWebView);

        webView.setVisibility(View.VISIBLE);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        // Form data and saved passwords are turned off and the cache is cleared, so the WebView
        // keeps nothing typed into the sign-in page for the next login.
        webSettings.setSaveFormData(false);
        webSettings.setSavePassword(false);
        webView.clearCache(true);
        webView.getSettings().setSaveFormData(false);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setSupportZoom(true);

        //Cookies Clearing
        CookieManager cookieManager = CookieManager.getInstance();
        // Cookies are cleared so the sign-in page starts without a previous session. API 21 and up
        // removes them asynchronously, and the empty callback ignores the result. Older versions
        // go through CookieSyncManager and sync after the removal so it takes effect.
        if (android.os.Build.VERSION.SDK_INT >= 21) {
            cookieManager.removeAllCookies(new ValueCallback<Boolean>() {
                @Override
                public void onReceiveValue(Boolean value) { }
            });
        }else
        {
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(getActivity());
            cookieSyncMngr.startSync();
            cookieManager.removeAllCookie();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }

        // The client holds this fragment and both views, so it can toggle the spinner and pass
        // them back to handleRedirect.
        webView.setWebViewClient(new LoginWebViewClient(this, webView, logOutView));
        logOutView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout posts the stored token. Success and failure both end by calling dismiss(), but
                // only success calls onLogout and hides the link.
                HttpRequests.revokeToken(AppSettings.getInstance(getActivity()).getToken(), new HttpRequests.ResponseCallback() {
                    @Override
                    public void onResponse(Response response) {
                        // isAdded is checked both before posting and inside the runnable, because
                        // the fragment may be detached by the time the main thread runs it.
                        if (isAdded()) AppExecutors.mainThread().execute(new Runnable() {
                            @Override
                            public void run() {
                                if (isAdded()) {
                                    listener.onLogout();
                                    logOutView.setVisibility(View.GONE);
                                }
                            }
                        });
                        try {
                            dismiss();
                        } catch (Exception ignored) {
                        }
                    }

                    @Override
                    public void onFailure(IOException e) {
                        if (isAdded()) AppExecutors.mainThread().execute(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    listener.onLoginError();
                                    try {
                                        // The toast is skipped when the activity is finishing, and
                                        // any error from showing it is dropped.
                                        if (!getActivity().isFinishing()) MessageToast.show(getActivity(), getActivity().getResources().getString(R.string.error_with_login), Toast.LENGTH_SHORT, 3);
                                    } catch (Exception ignored) { }
                                }
                            }
                        });
                        try {
                            dismiss();
                        } catch (Exception ignored) {
                        }
                    }
                }, getActivity());
            }
        });
        // The logout link follows the app-wide MainActivity.isLoggedIn flag, so it appears only
        // when a user is already signed in.
        if (MainActivity.isLoggedIn) logOutView.setVisibility(View.VISIBLE);
        else logOutView.setVisibility(View.GONE);
        // The scopes are one space-separated query value. The redirect_uri must match the string
        // LoginWebViewClient looks for, or the redirect is never handed to handleRedirect.
        String url = "https://id.twitch.tv/oauth2/authorize?client_id=" + HttpRequests.Hosts.clientId + "&redirect_uri=https://login-redirect.example&response_type=code&scope=user_read user_blocks_edit user_blocks_read user_follows_edit user_subscriptions chat:edit chat:read whispers:read whispers:edit channel:moderate";
        webView.loadUrl(url);
        return v;
    }

    /**
     * Static accessor that LoginWebViewClient uses to reach the spinner.
     */
    public static ProgressBar getProgressBar(LoginFragment loginFragment) {
        return  loginFragment.progressBar;
    }

    public static FragmentListener getListener(LoginFragment loginFragment) {
        return  loginFragment.listener;
    }

    @Override
    public void onStart() {
        super.onStart();

        try {
            // Stretches the dialog window to fill the screen; any exception here, for instance
            // from a missing dialog, is ignored.
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception ignored) {
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title bar is removed on the new dialog's window; requireNonNull fails at once if the
        // dialog has no window.
        Objects.requireNonNull(dialog.getWindow()).requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * Called with the redirect URL once the user leaves the sign-in page. It shows a wait toast,
     * swaps the WebView for the spinner, hides the keyboard and sets a placeholder name, then
     * branches on the URL. A URL containing "code" starts the token exchange; otherwise a URL
     * containing "error" reports failure and dismisses. A URL with neither does nothing more, and
     * one containing both takes the code branch.
     */
    public void handleRedirect(String url, final WebView webView, final TextView logOutView) {
        try {
            if (getActivity() != null && !getActivity().isFinishing()) {
                MessageToast.show(getActivity(), getActivity().getResources().getString(R.string.please_wait), Toast.LENGTH_SHORT, 4);
            }
        } catch (Exception ignored) {
        }
        // The WebView and logout link are hidden and the spinner is shown while the exchange runs.
        if (isAdded()) AppExecutors.mainThread().execute(new Runnable() {
            @Override
            public void run() {
                progressBar.setVisibility(View.VISIBLE);
                webView.setVisibility(View.GONE);
                logOutView.setVisibility(View.GONE);
            }
        });
        try {
            if (getActivity() != null && isAdded()) {
                // Hides the soft keyboard left open by the sign-in form, using whichever view
                // currently holds focus.
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    InputMethodManager im = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (im != null) {
                        im.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
            }
        } catch (Exception ignored) {
        }
        // Anonymous chat name until the real user name is fetched
        Random random = new Random();
        // nextInt(9000000) yields 0 to 8999999, so m runs from 1000000 to 9999999 and always has
        // seven digits; for example, 4321 gives "justinfan1004321".
        int m = 1000000 + random.nextInt(9000000);
        AppSettings.getInstance(getActivity()).setUserName("justinfan" + m);

        if (isAdded()) {
            if (url.contains("code")) {
                // The code taken from the redirect URL is exchanged for tokens; every UI change
                // from the callbacks is posted to the main thread.
                HttpRequests.requestTokens(HttpRequests.extractValue(url), new HttpRequests.ResponseCallback() {
                    @Override
                    public void onResponse(Response response) {
                        try {
                            // getString throws if access_token or refresh_token is missing, which
                            // sends control to the catch below and reports a login error.
                            JSONObject jsonObject = new JSONObject(response.body().string());
                            String token = jsonObject.getString("access_token");
                            String refreshToken = jsonObject.getString("refresh_token");

                            // Both tokens are stored before the name request is made.
                            AppSettings.getInstance(getActivity()).setToken(token);
                            AppSettings.getInstance(getActivity()).setRefreshToken(refreshToken);
                            // The newly issued token fetches the account, and its "name" field
                            // replaces the placeholder name set earlier.
                            HttpRequests.sendRaw(token, new HttpRequests.ResponseCallback() {
                                @Override
                                public void onResponse(Response response) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response.body().string());
                                        String userName = jsonObject.getString("name");
                                        AppSettings.getInstance(getActivity()).setUserName(userName);
                                        // On success the spinner goes away, the logout link
                                        // appears and the host is told through onLogin(false).
                                        if (isAdded()) AppExecutors.mainThread().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                progressBar.setVisibility(View.GONE);
                                                webView.setVisibility(View.GONE);
                                                logOutView.setVisibility(View.VISIBLE);
                                                listener.onLogin(false);
                                            }
                                        });

                                        dismiss();
                                    } catch (Exception ignored) {
                                        // Also reached when the name response isn't valid JSON or
                                        // lacks "name"; the placeholder name set earlier stays in
                                        // place.
                                        if (isAdded()) AppExecutors.mainThread().execute(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (getActivity() != null) {
                                                    listener.onLoginError();
                                                    try {
                                                        if(!getActivity().isFinishing()) MessageToast.show(getActivity(), getActivity().getResources().getString(R.string.error_with_login), Toast.LENGTH_SHORT, 3);
                                                    } catch (Exception ignored) { }
                                                }
                                            }
                                        });

                                        dismiss();
                                    }
                                    response.close();

                                }

                                @Override
                                public void onFailure(IOException e) {
                                    // If the name request fails, the tokens stay stored, but the
                                    // host still gets onLoginError and the dialog closes.
                                    if (isAdded()) AppExecutors.mainThread().execute(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (getActivity() != null) {
                                                listener.onLoginError();
                                                try {
                                                    if(!getActivity().isFinishing()) MessageToast.show(getActivity(), getActivity().getResources().getString(R.string.error_with_login), Toast.LENGTH_SHORT, 3);
                                                } catch (Exception ignored) { }
                                            }
                                        }
                                    });
                                    dismiss();
                                }
                            }, getActivity());
                            response.close();

                        } catch (Exception ignored) {
                            // A token response that can't be parsed takes the same error path as a
                            // network failure: onLoginError, an error toast, then dismiss.
                            if (isAdded()) AppExecutors.mainThread().execute(new Runnable() {
                                @Override
                                public void run() {
                                    if (getActivity() != null) {
                                        listener.onLoginError();
                                        try {
                                            if(!getActivity().isFinishing()) MessageToast.show(getActivity(), getActivity().getResources().getString(R.string.error_with_login), Toast.LENGTH_SHORT, 3);
                                        } catch (Exception ignored) { }
                                    }
                                }
                            });
                            dismiss();
                        }
                        response.close();
                    }

                    @Override
                    public void onFailure(IOException e) {
                        // A network failure of the token request reports onLoginError and closes
                        // the dialog without storing anything.
                        if (isAdded()) AppExecutors.mainThread().execute(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    listener.onLoginError();
                                    try {
                                        if(!getActivity().isFinishing()) MessageToast.show(getActivity(), getActivity().getResources().getString(R.string.error_with_login), Toast.LENGTH_SHORT, 3);
                                    } catch (Exception ignored) { }
                                }
                            }
                        });
                        dismiss();
                    }
                }, getActivity());
            } else if (url.contains("error")) {
                // The redirect carried an error instead of a code, as when the user declines
                // access; the host is told and the dialog closes.
                listener.onLoginError();
                dismiss();
            }
        }

    }
}

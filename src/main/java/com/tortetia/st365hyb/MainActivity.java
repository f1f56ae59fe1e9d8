/*
 * Shows a web app in a full-screen WebView with a loading overlay, opening a start page that an
 * intent extra may replace. The WebChromeClient writes the load percentage into a label and fades
 * the overlay out at 100. The WebViewClient shows the overlay again whenever a link is followed
 * and hides it when a page finishes. Link handling sends share, dial and certain external URLs to
 * other apps and keeps every other URL inside the WebView. The back key walks WebView history
 * first and asks to exit only when there is nothing left to go back to.
 */
package com.tortetia.st365hyb;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class MainActivity extends AppCompatActivity {

    /**
     * Default start page; onCreate replaces it when the launching intent carries a non-null "url"
     * extra, using that extra's toString().
     */
    String url = "http://203.0.113.10:9099/auth/Index?id=safety365";

    WebView webView;
    ProgressBar pbar;
    LinearLayout llprogress;
    TextView loadperc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        loadperc=findViewById(R.id.tvloadperc);

        // getExtras() returns null when the activity is launched without extras, hence the null
        // check before reading "url".
        Bundle bundle = getIntent().getExtras();
                if (bundle != null) {
                    if(bundle.get("url")!=null)
                        url=bundle.get("url").toString();
                }
        llprogress=findViewById(R.id.llprogress);
        webView=findViewById(R.id.wvsite);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setAppCacheEnabled(true);
        // The client is installed before loadUrl so that the first page's onPageFinished reaches
        // it and hides the overlay.
        WebViewClientImpl webViewClientImpl = new WebViewClientImpl(this,llprogress);
        webView.setWebViewClient(webViewClientImpl);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // newProgress runs from 0 to 100; for example, 45 shows "45%".
                loadperc.setText( newProgress+"%");
                // The overlay may be hidden both here and from onPageFinished; either path ends
                // with it invisible.
                if (newProgress == 100) {
                    setInvisible();
                }
            }
        });
        webView.loadUrl(url);
    }

    /**
     * Fades the overlay to alpha 0 over 200 ms, then sets it INVISIBLE when the animation ends so
     * it stops covering the page. Code that shows it again must reset alpha to 1, as
     * shouldOverrideUrlLoading does.
     */
    void setInvisible() {
        llprogress=findViewById(R.id.llprogress);
        llprogress.animate()
                .alpha(0f)
                .setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        llprogress.setVisibility(View.INVISIBLE);
                    }
                });
    }

    /**
     * Brings the overlay in front of the WebView at full opacity on a black background.
     */
    void setVisible() {
        llprogress.bringToFront();
        llprogress.setAlpha(1f);
        llprogress.setVisibility(View.VISIBLE);
        llprogress.setBackgroundColor(Color.BLACK);
    }

    /**
     * An inner, non-static class, so it can reach the activity's llprogress and call startActivity
     * directly.
     */
    public class WebViewClientImpl extends WebViewClient {

        private Activity activity = null;
        private LinearLayout lprg;

        public WebViewClientImpl(Activity activity, LinearLayout lprg) {
            this.activity = activity;
            this.lprg=lprg;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, String url) {
            // The overlay is shown before the URL is checked, so it appears even for links handed
            // to another app.
            llprogress.setAlpha(1f);
            llprogress.setVisibility(View.VISIBLE);
            if (url != null && url.startsWith("whatsapp://")) {
                String shareText = url.replace("whatsapp://send?text=", "");
                Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                whatsappIntent.setType("text/plain");
                whatsappIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Location");
                whatsappIntent.putExtra(Intent.EXTRA_TEXT, Uri.decode(shareText));
                startActivity(Intent.createChooser(whatsappIntent, "whatsapp"));
                return true;
            }
            // Dial links open the dialer with the number filled in rather than placing the call.
            if(url.startsWith("tel:"))
            {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                startActivity(intent);
            }
            else if(url.startsWith("https://www.google.com"))
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
            }
            else {
                // Loading the URL here and returning true keeps navigation inside this WebView
                // instead of an external browser.
                view.loadUrl(url);
            }
            return true;
        }

        /**
         * Applies the same routing as the String overload, for API 24 and later, where the WebView
         * passes a WebResourceRequest instead.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            llprogress.setAlpha(1f);
            llprogress.setVisibility(View.VISIBLE);

            if (request.getUrl().toString() != null && request.getUrl().toString().startsWith("whatsapp://")) {
                String shareText = request.getUrl().toString().replace("whatsapp://send?text=", "");
                Intent whatsappIntent = new Intent(Intent.ACTION_SEND);
                whatsappIntent.setType("text/plain");
                whatsappIntent.putExtra(Intent.EXTRA_SUBJECT, "Share Location");
                whatsappIntent.putExtra(Intent.EXTRA_TEXT, Uri.decode(shareText));
                startActivity(Intent.createChooser(whatsappIntent, "whatsapp"));
                return true;
            }
            if(request.getUrl().toString().startsWith("tel:"))
            {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(request.getUrl().toString()));
                startActivity(intent);
            }
            else if(request.getUrl().toString().startsWith("https://www.google.com"))
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
                startActivity(intent);
            }
            else {
                view.loadUrl(request.getUrl().toString());
            }
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Runs after every page, including the first, so the overlay hides even if progress
            // never reported 100.
            setInvisible();
            super.onPageFinished(view, url);

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the page history for as long as any exists.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        // Other keys get default handling; only back with empty history reaches the exit dialog.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }
        // Exit Dialog

        new AlertDialog.Builder(this)
                .setTitle("Confirmation")
                .setMessage("Do you want to exit?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Yes ends the activity; No only closes the dialog and leaves the app
                        // open.
                        finish();
                    }
                })
                .setNegativeButton(android.R.string.no, null)
                .show();
        return true;
    }
}

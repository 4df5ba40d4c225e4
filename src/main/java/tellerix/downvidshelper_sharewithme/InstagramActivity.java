/*
 * Shows the Instagram web login page in a WebView and turns taps on media links into system
 * downloads. onCreate sets up the WebView with JavaScript, an HTMLOUT bridge and a custom client,
 * then starts a PageRefresher whose Timer injects a decoded script every two seconds. A layout
 * listener keeps keyboardVisible current, and injection is skipped while it is 1. URLs containing
 * .mp4, .jpg or .jpeg go to DownloadManager, while any other URL loads in the same WebView.
 */
package tellerix.downvidshelper_sharewithme;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class InstagramActivity extends AppCompatActivity {

    private WebView webView;
    private PageRefresher pageRefresher;
    /**
     * Set by shouldOverrideUrlLoading to "Video" or "Photo" just before it builds a download's
     * file name.
     */
    private String mediaType;
    /**
     * 1 while the soft keyboard is judged open, 0 otherwise; written by the layout listener and
     * read by the refresher's runnable, both on the main thread.
     */
    public int keyboardVisible = 0;

    final String injectionScript = "function%20insinj()%7B%0Avar%20currentLocation%20%3D%20window.location%3B%0Aif(currentLocation!%3D%27https%3A%2F%2Fwww.instagram.com%2Faccounts%2Flogin%2F%27)%7B%0Avar%20orjinaldocument%20%3D%20document.body.innerHTML%3B%0Avar%20matches%20%3D%20document.body.innerHTML.match(%2Farticle%5B%5CS%5Cs%5D*%3F%5C%2Farticle%2Fg)%3B%0Avar%20effector%3D%27%3Cdiv%20id%3D%22effectorfordw%22%20style%3D%22display%3Anone%22%3E%3C%2Fdiv%3E%27%3B%0Aif(matches!%3Dnull)%7B%0Afor(x%3D0%3Bx%3Cmatches.length%3Bx%2B%2B)%7B%0A%09if(matches%5Bx%5D!%3Dnull)%7B%0A%09if(matches%5Bx%5D.indexOf(effector)%3D%3D%3D-1)%7B%0Avar%20ustparca%20%3D%20matches%5Bx%5D.match(%2Fsrc%3D%22%5B%5CS%5Cs%5D*%3F%22%5B%5CS%5Cs%5D*%3Fsrc%3D%22%5B%5CS%5Cs%5D*%3F%22%2Fg)%3B%0Aif(ustparca%5B0%5D!%3Dnull)%7B%0Avar%20altparca%20%3D%20ustparca%5B0%5D.replace(%2Fsrc%3D%22%2F%2C%27%27).match(%2Fsrc%3D%22%5B%5CS%5Cs%5D*%3F%22%2Fg)%3B%0Aif(altparca%5B0%5D!%3Dnull)%7B%0Avar%20filereplaced%20%3D%20altparca%5B0%5D.replace(%2Fsrc%3D%22%2Fg%2C%20%22%22).replace(%2F%22%2Fg%2C%27%27)%3B%0AtheParent%20%3D%20document.getElementsByTagName(%27header%27)%5Bx%5D%3B%0AtheKid%20%3D%20document.createElement(%22div%22)%3B%0AtheKid.innerHTML%20%3D%20effector%2B%22%3Cdiv%20style%3D%5C%22left%3A15%25%3Btext-align%3Aright%3Bpadding%3A9px%3Bwidth%3A100%25%5C%22%3E%3Ca%20target%3D%5C%22_blank%5C%22%20%20href%3D%5C%22%22%2Bfilereplaced%2B%22%5C%22%20style%3D%5C%22padding%3A5px%3Bborder%3A1px%20solid%20%23ccc%3Bfont-size%3A22px%3B%5C%22%3EDownload%3C%2Fa%3E%3C%2Fdiv%3E%22%3B%0AtheParent.appendChild(theKid)%3B%0A%7D%0A%7D%0A%7D%0A%7D%0A%7D%0A%7D%0A%7D%0Aelements%20%3D%20document.getElementsByClassName(%27_hcq2b%27)%3B%0Aif(elements%5B0%5D!%3Dnull)%7B%0Aelements%5B0%5D.style.display%20%3D%20%22none%22%3B%0A%7D%0Areturn%20true%3B%0A%7D%0Ainsinj()%3B";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instagram);

        webView = findViewById(R.id.webView);
        webView.setWebViewClient(new DownloadWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach JsResultReceiver's @JavascriptInterface methods through the global
        // name HTMLOUT.
        webView.addJavascriptInterface(new JsResultReceiver(), "HTMLOUT");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        webView.getSettings().setUserAgentString("Mozilla/5.0 (iPad; CPU OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1");

        webView.loadUrl("https://www.instagram.com/accounts/login/");

        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                webView.getWindowVisibleDisplayFrame(r);
                int screenHeight = webView.getRootView().getHeight();

                // r.bottom is the position above soft keypad or device button.
                // if keypad is shown, the r.bottom is smaller than that before.
                int keypadHeight = screenHeight - r.bottom;

                // Example: root height 2000 and visible frame bottom 1200 give keypadHeight 800,
                // above the 300 threshold, so the keyboard counts as open.
                if (keypadHeight > screenHeight * 0.15) { // 0.15 ratio is perhaps enough to determine keypad height.
                    // keyboard is opened
                    keyboardVisible = 1;
                } else {
                    // keyboard is closed
                    keyboardVisible = 0;
                }
            }
        });

        //Scan for media every 2 secs
        String script = null;
        try {
            // Wrapping the decoded code in an immediately invoked function inside a javascript:
            // URL lets webView.loadUrl run it in the current page; if decoding throws, script
            // stays null.
            script = "javascript:(function(){" + URLDecoder.decode(injectionScript, "UTF-8") + "})()";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Injects the script every 2 s, first run 2 s after creation, until the activity is destroyed.
        pageRefresher = new PageRefresher(this,2, webView, script);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the refresher's timer so no further injection is scheduled against this activity
        // once it is gone.
        pageRefresher.timer.cancel();
    }

    class JsResultReceiver {

        @JavascriptInterface
        public void processHTML(String html) {
            // Logs the string that page JavaScript passes in, at error level under the tag
            // "result"; the WebView calls it on a background thread, not the UI thread.
            Log.e("result", html);
        }
    }

    protected class PageRefresher extends TimerTask {

        Activity activity;
        WebView webView;
        String script;
        Timer timer;

        public PageRefresher(Activity activity, int secsInterval, WebView webView, final String script) {
            this.activity = activity;
            this.webView = webView;
            this.script = script;
            this.timer = new Timer();
            // Delay and period are in milliseconds, so secsInterval 2 gives a first run after 2000
            // ms and then one every 2000 ms; scheduling here starts the task as soon as it is
            // constructed.
            this.timer.schedule(this, secsInterval * 1000, secsInterval * 1000);
        }

        @Override
        public void run() {
            // Cancelling the timer stops further runs, and its thread, once the activity is finishing.
            if (this.activity == null || this.activity.isFinishing()) {
                this.timer.cancel();
            } else {
                // run executes on the Timer's own thread, and WebView calls must happen on the UI
                // thread, so the load is posted there.
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // While the keyboard is flagged open this tick is skipped, and the next
                        // tick checks again.
                        if(keyboardVisible == 0){
                            webView.loadUrl(script);
                        }
                    }
                });
            }
        }
    }

    private class DownloadWebViewClient extends WebViewClient
    {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }

        /**
         * Returns true for every URL, so the WebView never navigates on its own: media URLs become
         * downloads and all others are loaded explicitly through view.loadUrl.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A plain substring test anywhere in the URL, query string included; .mp4 is checked
            // first, so a URL containing both .mp4 and .jpg counts as Video.
            if (url.contains(".mp4") || url.contains(".jpg") || url.contains(".jpeg")) {
                String fileExtension;
                if (url.contains(".mp4")) {
                    mediaType = "Video";
                    fileExtension = ".mp4";
                } else {
                    mediaType = "Photo";
                    fileExtension = ".jpg";
                }
                // Turns each literal u00253D sequence into %3D before the URL is parsed for the
                // request.
                url = url.replace("u00253D", "%3D");
                Log.d("Url", url);
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // Lets the media scanner index the finished file, and the notification shows
                // progress and stays after completion.
                request.allowScanningByMediaScanner();
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // For example "<timestamp>Video - Downvids Helper.mp4"; ".jpeg" files are saved with ".jpg".
                CharSequence timestamp = DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date().getTime());
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, timestamp + mediaType + " - Downvids Helper" + fileExtension);
                DownloadManager dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                // The system download service does the transfer in the background; enqueue returns
                // at once and its id is not kept.
                dm.enqueue(request);
            }
            else {
                // Load the URL that was clicked
                view.loadUrl(url);
            }
            return true;
        }
    }
}

/*
 * Shows the mobile Facebook site in a WebView and re-runs an injected javascript: URL on the page
 * every two seconds, skipping runs while the soft keyboard seems open. A layout listener keeps
 * keyboardVisible current from the visible window frame, and the timer task reads it on the UI
 * thread. DownloadWebViewClient hands navigations to URLs containing ".mp4" to DownloadManager,
 * which saves them in the public Downloads folder, and loads every other URL inside the WebView.
 * onCreate must build the script before it creates the timer task, which keeps that string, and
 * onDestroy cancels the timer.
 */
package tellerix.downvidshelper_sharewithme;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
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

public class FacebookActivity extends Activity {

    /**
     * Set to 1 when the keyboard is judged open and 0 otherwise. The layout listener writes it and
     * the refresh task reads it, both on the UI thread, and no script runs while it is 1.
     */
    public int keyboardVisible = 0;
    /**
     * Schedules itself on its own Timer in the constructor, so creating an instance starts the
     * refresh at once.
     */
    protected class PageRefreshTask extends TimerTask {
        Activity activity;
        Timer timer;
        WebView webView;
        String script;

        public PageRefreshTask(Activity activity, int refreshIntervalInSeconds,WebView webView,String script) {
            this.activity = activity;
            this.webView = webView;
            this.script = script;
            timer = new Timer();
            // The delay and the period are both the interval in milliseconds. With 2 seconds, the
            // first run comes after 2000 ms and then one every 2000 ms until the timer is
            // cancelled.
            timer.schedule(this, refreshIntervalInSeconds * 1000, refreshIntervalInSeconds * 1000);
        }

        @Override
        public void run() {
            // stop the task once the activity is gone or finishing
            if (activity != null && activity.isFinishing() == false) {
                // run() executes on the Timer's background thread, but a WebView may only be used
                // on the UI thread, so the load is posted there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (keyboardVisible == 0){
                            // Loading a javascript: URL runs the script in the current page
                            // instead of navigating away.
                            webView.loadUrl(script);
                        }
                    }
                });
            } else {
                // This cancels the Timer, so its thread ends too.
                timer.cancel();
            }
        }
    }


    /**
     * Masking is needed because screenLayout packs other fields beside the size. An undefined or
     * unknown size value maps to "undefined".
     */
    private static String getScreenSizeName(Context context) {
        switch (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }




    /**
     * Percent-encoded script text. onCreate URL-decodes it as UTF-8 and wraps it in an immediately
     * invoked function. Because URLDecoder also turns '+' into a space, any edit must keep every
     * special character, '+' included, percent-encoded.
     */
    final String injectedScript = "%09function%20stripScripts(s)%20%7B%0A%20%20%20%20var%20div%20%3D%20document.createElement(%27div%27)%3B%0A%20%20%20%20div.innerHTML%20%3D%20s%3B%0A%20%20%20%20var%20scripts%20%3D%20div.getElementsByTagName(%27script%27)%3B%0A%20%20%20%20var%20i%20%3D%20scripts.length%3B%0A%09%09while%20(i--)%20%7B%0A%09%09scripts%5Bi%5D.parentNode.removeChild(scripts%5Bi%5D)%3B%0A%09%09%7D%0A%20%20%20%20return%20div.innerHTML%3B%0A%09%7D%0A%09function%20che()%7B%0A%09var%20orjinaldocument%20%3D%20stripScripts(document.body.innerHTML)%3B%0A%09var%20currentLocation%20%3D%20window.location%3B%0A%09var%20effector%3D%27%3Cdiv%20id%3D%22effectorfordw%22%20style%3D%22display%3Anone%22%3E%3C%2Fdiv%3E%27%3B%0A%0A%0A%09%09%09if(orjinaldocument.indexOf(%27msite-pages-header-contents%27)%3D%3D%3D-1%20%7C%7C%20String(currentLocation).indexOf(%27%2Fvideos%2F%27)%3D%3D%3D-1)%7B%0A%09%09%09var%20matches%20%3D%20document.body.innerHTML.match(%2F%3Cdiv%5Csclass%3D%22widePic%5B%5CS%5Cs%5D*%3F%5C%2Ffooter%2Fg)%3B%0A%09%09%09%09if(matches!%3Dnull)%7B%0A%09%09%09%09for(x%3D0%3Bx%3Cmatches.length%3Bx%2B%2B)%7B%0A%09%09%09%09%09%09if(matches%5Bx%5D.indexOf(effector)%3D%3D%3D-1)%7B%0A%09%09%09%09%09%09var%20altparca%20%3D%20matches%5Bx%5D.match(%2Fsrc%26quot%3B%3A%26quot%3B%5B%5CS%5Cs%5D*%3F%26quot%3B%2F)%3B%0A%09%09%09%09%09%09var%20feedback%20%3D%20matches%5Bx%5D.match(%2Fid%3D%22feedback%5B%5CS%5Cs%5D*%3F%22%2F)%3B%0A%09%09%09%09%09%09if(feedback!%3Dnull%20%7C%7C%20String(currentLocation).indexOf(%27story.php%27)!%3D-1)%7B%0A%09%09%09%09%09%09%09if(feedback!%3Dnull)%7B%0A%09%09%09%09%09%09%09var%20feedbackid%20%3D%20feedback%5B0%5D.replace(%27id%3D%22%27%2C%27%27).replace(%27%22%27%2C%27%27)%3B%0A%09%09%09%09%09%09%09%7D%0A%09%0A%09%09%09%09%09%09if(altparca!%3Dnull)%7B%0A%09%09%09%09%09%09var%20filereplaced%20%3D%20altparca%5B0%5D.replace(%2Fsrc%26quot%3B%3A%26quot%3B%2Fg%2C%20%22%22).replace(%2F%5C%5C%5C%5C%2Fg%2C%27%27).replace(%2F%26quot%3B%2Fg%2C%27%27).replace(%2F%5C%5C%2Fg%2C%27%27)%3B%0A%09%09%09%09%09%09var%20innerhtmldata%20%3D%20effector%2B%22%3Cdiv%20style%3D%5C%22text-align%3Acenter%3Bpadding%3A9px%3Bwidth%3A95%25%3B%5C%22%3E%3Ca%20target%3D%5C%22_blank%5C%22%20%20href%3D%5C%22%22%2Bfilereplaced%2B%22%5C%22%20style%3D%5C%22padding%3A5px%3Bborder%3A1px%20solid%20%23ccc%3Bfont-size%3A25px%3B%5C%22%3EDownload%3C%2Fa%3E%3C%2Fdiv%3E%22%3B%0A%09%09%09%09%09%09%09if(feedbackid!%3Dnull)%7B%0A%09%09%09%09%09%09%09theParent%20%3D%20document.getElementById(feedbackid)%3B%0A%09%09%09%09%09%09%09%7D%0A%09%09%09%09%09%09%09theKid%20%3D%20document.createElement(%22div%22)%3B%0A%09%09%09%09%09%09%09theKid.innerHTML%20%3D%20innerhtmldata%3B%0A%09%09%09%09%09%09%09theParent.insertBefore(theKid%2CtheParent.firstChild)%3B%0A%09%09%09%09%09%09%09%7D%0A%09%09%09%09%09%09%09%7D%0A%09%09%09%09%09%09%09%7D%0A%09%09%09%09%7D%0A%09%09%09%09%7D%0A%09%09%09%7Delse%7B%0A%09%09%09var%20mainparca%20%3D%20orjinaldocument.match(%2Fmain_column%5B%5CS%5Cs%5D*%3FviewportArea%2F)%3B%0A%09%09%09var%20odd%20%3D%20mainparca%5B0%5D.match(%2Fclass%3D%22_3bgc%22%5B%5CS%5Cs%5D*%3Fm-video-play-button%2Fg)%3B%0A%09%09%09%09for(i%3D0%3Bi%3Codd.length%3Bi%2B%2B)%7B%0A%09%09%09%09%09if(odd%5Bi%5D.indexOf(effector)%3D%3D%3D-1)%7B%0A%09%09%09%09%09%09var%20altparca%20%3D%20odd%5Bi%5D.match(%2Fsrc%26quot%3B%3A%26quot%3B%5B%5CS%5Cs%5D*%3F%26quot%3B%2F)%3B%0A%09%09%09%09%09%09%09if(altparca%5B0%5D!%3Dnull)%7B%0A%09%09%09%09%09%09%09var%20filereplaced%20%3D%20altparca%5B0%5D.replace(%2Fsrc%26quot%3B%3A%26quot%3B%2Fg%2C%20%22%22).replace(%2F%5C%5C%5C%5C%2Fg%2C%27%27).replace(%2F%26quot%3B%2Fg%2C%27%27).replace(%2F%5C%5C%2Fg%2C%27%27).replace(%2Famp%3B%2Fg%2C%27%27)%3B%0A%09%09%09%09%09%09%09var%20getclass%20%3D%20document.getElementsByClassName(%22_3bgc%22)%5Bi%5D%3B%0A%09%09%09%09%09%09%09theKid%20%3D%20document.createElement(%22div%22)%3B%0A%09%09%09%09%09%09%09theKid.innerHTML%20%3D%20effector%2B%27%3Ca%20href%3D%22%27%2Bfilereplaced%2B%27%22%20target%3D%22_blank%22%3E%3Cdiv%20style%3D%22padding-top%3A20px%3Bmargin-left%3A1px%3Bmargin-top%3A2px%3Bwidth%3A31%25%3Bheight%3A20px%3Bcolor%3A%23fff%3Bopacity%3A.8%3Bbackground-color%3A%23000%3Bz-index%3A9999%3Bposition%3AAbsolute%3Bfont-size%3A6vw%3Btext-align%3Acenter%22%3EDownload%3C%2Fdiv%3E%3C%2Fa%3E%27%3B%0A%09%09%09%09%09%09%09getclass.insertBefore(theKid%2Cgetclass.firstChild)%3B%0A%09%09%09%09%09%09%09%7D%0A%09%09%09%09%09%7D%0A%09%09%09%09%7D%0A%09%09%09%7D%0A%09return%20true%3B%0A%09%7D%0Ache()%3B%0A";



    /**
     * Set in onCreate; the layout listener and the refresh task both use this same view.
     */
    private WebView webView;
    /**
     * Created at the end of onCreate and used by onDestroy to cancel its timer.
     */
    private PageRefreshTask pageRefreshTask;

    /**
     * Sets up the WebView, starts loading the site, installs the keyboard listener, then decodes
     * the script and starts the refresh timer.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String command = null;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_main);
        webView = findViewById(R.id.webView);

        webView.setWebViewClient(new DownloadWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setLoadsImagesAutomatically(true);
        // JavaScript must be on for the page and for the javascript: URLs the refresh task loads.
        webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts can reach this object as window.HTMLOUT; on API 17 and later only its
        // @JavascriptInterface methods are exposed.
        webView.addJavascriptInterface(new HtmlOutInterface(), "HTMLOUT");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // From KitKat on, every device gets a fixed mobile Chrome user agent. Below KitKat, only
        // large, xlarge or undefined screens get the older mobile string; other screens keep the
        // WebView default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.4.2; Nexus 4 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.87 Mobile Safari/537.36");
        } else if (getScreenSizeName(this) == "large" || getScreenSizeName(this) == "xlarge" || getScreenSizeName(this) == "undefined") {
            webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.0; en-us; GT-I9300 Build/IMM76D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
        }

        webView.loadUrl("https://m.facebook.com/");

        final View activityRootView = webView;
        // Runs on every layout pass, so the flag follows the keyboard as it opens and closes.
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        // The visible frame excludes the area covered by the soft keyboard.
                        activityRootView.getWindowVisibleDisplayFrame(r);
                        int screenHeight = activityRootView.getRootView().getHeight();

                        // r.bottom is the position above soft keypad or device button.
                        // if keypad is shown, the r.bottom is smaller than that before.
                        int keypadHeight = screenHeight - r.bottom;

                        // The threshold is 15% of the root height. With a root 2000 px tall and
                        // r.bottom at 1200, the gap is 800 > 300, so the keyboard counts as open.
                        // With r.bottom at 1900, 100 ≤ 300 counts as closed, so small gaps such as
                        // system bars do not trigger it.
                        if (keypadHeight > screenHeight * 0.15) {
                            // keyboard is opened
                            keyboardVisible = 1;
                        } else {
                            // keyboard is closed
                            keyboardVisible = 0;
                        }
                    }
                });



        // This runs before the task is created because the task keeps the script string it is
        // given. If decoding threw, command would stay null, though UTF-8 is a charset every Java
        // platform must support.
        try {
            command = URLDecoder.decode(injectedScript, "UTF-8");
            // The wrapper gives the script's variables a function scope and turns the text into a
            // URL that loadUrl executes.
            command = "javascript:(function(){"+command+"})()";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        //Initialize the Timer; onDestroy cancels it
        pageRefreshTask = new PageRefreshTask(this,2,webView,command);


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops further runs. run() also cancels the timer itself once the activity is finishing.
        pageRefreshTask.timer.cancel();
    }

    /**
     * Returning true for every URL makes this client, not the system, handle all navigations from
     * links in the page.
     */
    private class DownloadWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Matches ".mp4" anywhere in the URL, query string included.
            if(url.contains(".mp4")) {

                // The literal text "u00253D" is swapped for "%3D" before parsing; other characters
                // pass through unchanged.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url.replace("u00253D","%3D")));
                // Lets the media scanner index the finished file.
                request.allowScanningByMediaScanner();
                // Shows a notification while the download runs and keeps it after completion.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The file name embeds the current time in the given pattern, where hh is the
                // 12-hour clock, so two downloads started in the same second get the same name.
                request.setDestinationInExternalPublicDir(
                        Environment.DIRECTORY_DOWNLOADS,"Video - " + DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date().getTime()) + " - Downvids helper.mp4");
                DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                // The returned download id is not kept. The system service carries on with the
                // download even if the activity goes away.
                dm.enqueue(request);
            }
            else {
                // Non-video links load in this same WebView rather than opening another app.
                view.loadUrl(url);
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onPageFinished(WebView view, String url) {
        }
    }

    /**
     * Exposed to page scripts as HTMLOUT by onCreate.
     */
    class HtmlOutInterface {
        @JavascriptInterface
        public void processHTML(String html) {
            // Writes whatever string the page passes at error level under the tag "result".
            Log.e("result", html);
        }
    }



}

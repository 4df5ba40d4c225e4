/*
 * Hosts a WebView on the Facebook mobile site and turns video links there into downloads. In
 * onCreateView the URL-encoded injectionScript is decoded and wrapped as a javascript: URL, and a
 * ReloadTask timer runs it in the page every two seconds. Runs are skipped while the layout
 * listener's keyboardVisible flag shows the keyboard. Navigations go through VideoLinkClient,
 * which queues any URL containing ".mp4" with the system DownloadManager and loads every other URL
 * in the same WebView. The timer is created with the view and must be cancelled in onDestroyView.
 */
package tellerix.downvidshelper_sharewithme;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

public class FacebookFragment extends Fragment{

    private WebView webView;
    /**
     * Created anew in every onCreateView; its Timer is the only thing onDestroyView stops.
     */
    private ReloadTask reloadTask;
    private FragmentListener listener;
    /**
     * Written just before each download request; it always holds "video/mp4".
     */
    private String mimeType;
    public interface FragmentListener {
    }
    public FacebookFragment() {
    }
    /**
     * 1 while the soft keyboard is judged visible, 0 otherwise; the layout listener writes it and
     * ReloadTask reads it on the UI thread.
     */
    public int keyboardVisible=0;
    // URL-encoded script injected into the page to add download links to videos
    final String injectionScript = "%09function%20stripScripts(s)%20%7B%0A%20%20%20%20var%20div%20%3D%20document.createElement(%27div%27)%3B%0A%20%20%20%20div.innerHTML%20%3D%20s%3B%0A%20%20%20%20var%20scripts%20%3D%20div.getElementsByTagName(%27script%27)%3B%0A%20%20%20%20var%20i%20%3D%20scripts.length%3B%0A%09%09while%20(i--)%20%7B%0A%09%09scripts%5Bi%5D.parentNode.removeChild(scripts%5Bi%5D)%3B%0A%09%09%7D%0A%20%20%20%20return%20div.innerHTML%3B%0A%09%7D%0A%09function%20che()%7B%0A%09var%20orjinaldocument%20%3D%20stripScripts(document.body.innerHTML)%3B%0A%09var%20currentLocation%20%3D%20window.location%3B%0A%09var%20effector%3D%27%3Cdiv%20id%3D%22effectorfordw%22%20style%3D%22display%3Anone%22%3E%3C%2Fdiv%3E%27%3B%0A%0A%0A%09%09%09if(orjinaldocument.indexOf(%27msite-pages-header-contents%27)%3D%3D%3D-1%20%7C%7C%20String(currentLocation).indexOf(%27%2Fvideos%2F%27)%3D%3D%3D-1)%7B%0A%09%09%09var%20matches%20%3D%20document.body.innerHTML.match(%2F%3Cdiv%5Csclass%3D%22widePic%5B%5CS%5Cs%5D*%3F%5C%2Ffooter%2Fg)%3B%0A%09%09%09%09if(matches!%3Dnull)%7B%0A%09%09%09%09for(x%3D0%3Bx%3Cmatches.length%3Bx%2B%2B)%7B%0A%09%09%09%09%09%09if(matches%5Bx%5D.indexOf(effector)%3D%3D%3D-1)%7B%0A%09%09%09%09%09%09var%20altparca%20%3D%20matches%5Bx%5D.match(%2Fsrc%26quot%3B%3A%26quot%3B%5B%5CS%5Cs%5D*%3F%26quot%3B%2F)%3B%0A%09%09%09%09%09%09var%20feedback%20%3D%20matches%5Bx%5D.match(%2Fid%3D%22feedback%5B%5CS%5Cs%5D*%3F%22%2F)%3B%0A%09%09%09%09%09%09if(feedback!%3Dnull%20%7C%7C%20String(currentLocation).indexOf(%27story.php%27)!%3D-1)%7B%0A%09%09%09%09%09%09%09if(feedback!%3Dnull)%7B%0A%09%09%09%09%09%09%09var%20feedbackid%20%3D%20feedback%5B0%5D.replace(%27id%3D%22%27%2C%27%27).replace(%27%22%27%2C%27%27)%3B%0A%09%09%09%09%09%09%09%7D%0A%09%0A%09%09%09%09%09%09if(altparca!%3Dnull)%7B%0A%09%09%09%09%09%09var%20filereplaced%20%3D%20altparca%5B0%5D.replace(%2Fsrc%26quot%3B%3A%26quot%3B%2Fg%2C%20%22%22).replace(%2F%5C%5C%5C%5C%2Fg%2C%27%27).replace(%2F%26quot%3B%2Fg%2C%27%27).replace(%2F%5C%5C%2Fg%2C%27%27)%3B%0A%09%09%09%09%09%09var%20innerhtmldata%20%3D%20effector%2B%22%3Cdiv%20style%3D%5C%22text-align%3Acenter%3Bpadding%3A9px%3Bwidth%3A95%25%3B%5C%22%3E%3Ca%20target%3D%5C%22_blank%5C%22%20%20href%3D%5C%22%22%2Bfilereplaced%2B%22%5C%22%20style%3D%5C%22padding%3A5px%3Bborder%3A1px%20solid%20%23ccc%3Bfont-size%3A25px%3B%5C%22%3EDownload%3C%2Fa%3E%3C%2Fdiv%3E%22%3B%0A%09%09%09%09%09%09%09if(feedbackid!%3Dnull)%7B%0A%09%09%09%09%09%09%09theParent%20%3D%20document.getElementById(feedbackid)%3B%0A%09%09%09%09%09%09%09%7D%0A%09%09%09%09%09%09%09theKid%20%3D%20document.createElement(%22div%22)%3B%0A%09%09%09%09%09%09%09theKid.innerHTML%20%3D%20innerhtmldata%3B%0A%09%09%09%09%09%09%09theParent.insertBefore(theKid%2CtheParent.firstChild)%3B%0A%09%09%09%09%09%09%09%7D%0A%09%09%09%09%09%09%09%7D%0A%09%09%09%09%09%09%09%7D%0A%09%09%09%09%7D%0A%09%09%09%09%7D%0A%09%09%09%7Delse%7B%0A%09%09%09var%20mainparca%20%3D%20orjinaldocument.match(%2Fmain_column%5B%5CS%5Cs%5D*%3FviewportArea%2F)%3B%0A%09%09%09var%20odd%20%3D%20mainparca%5B0%5D.match(%2Fclass%3D%22_3bgc%22%5B%5CS%5Cs%5D*%3Fm-video-play-button%2Fg)%3B%0A%09%09%09%09for(i%3D0%3Bi%3Codd.length%3Bi%2B%2B)%7B%0A%09%09%09%09%09if(odd%5Bi%5D.indexOf(effector)%3D%3D%3D-1)%7B%0A%09%09%09%09%09%09var%20altparca%20%3D%20odd%5Bi%5D.match(%2Fsrc%26quot%3B%3A%26quot%3B%5B%5CS%5Cs%5D*%3F%26quot%3B%2F)%3B%0A%09%09%09%09%09%09%09if(altparca%5B0%5D!%3Dnull)%7B%0A%09%09%09%09%09%09%09var%20filereplaced%20%3D%20altparca%5B0%5D.replace(%2Fsrc%26quot%3B%3A%26quot%3B%2Fg%2C%20%22%22).replace(%2F%5C%5C%5C%5C%2Fg%2C%27%27).replace(%2F%26quot%3B%2Fg%2C%27%27).replace(%2F%5C%5C%2Fg%2C%27%27).replace(%2Famp%3B%2Fg%2C%27%27)%3B%0A%09%09%09%09%09%09%09var%20getclass%20%3D%20document.getElementsByClassName(%22_3bgc%22)%5Bi%5D%3B%0A%09%09%09%09%09%09%09theKid%20%3D%20document.createElement(%22div%22)%3B%0A%09%09%09%09%09%09%09theKid.innerHTML%20%3D%20effector%2B%27%3Ca%20href%3D%22%27%2Bfilereplaced%2B%27%22%20target%3D%22_blank%22%3E%3Cdiv%20style%3D%22padding-top%3A20px%3Bmargin-left%3A1px%3Bmargin-top%3A2px%3Bwidth%3A31%25%3Bheight%3A20px%3Bcolor%3A%23fff%3Bopacity%3A.8%3Bbackground-color%3A%23000%3Bz-index%3A9999%3Bposition%3AAbsolute%3Bfont-size%3A6vw%3Btext-align%3Acenter%22%3EDownload%3C%2Fdiv%3E%3C%2Fa%3E%27%3B%0A%09%09%09%09%09%09%09getclass.insertBefore(theKid%2Cgetclass.firstChild)%3B%0A%09%09%09%09%09%09%09%7D%0A%09%09%09%09%09%7D%0A%09%09%09%09%7D%0A%09%09%09%7D%0A%09return%20true%3B%0A%09%7D%0Ache()%3B%0A";
    /**
     * Masks screenLayout with SCREENLAYOUT_SIZE_MASK to get the size bucket and maps it to a name;
     * any bucket outside the four known ones, including undefined, yields "undefined".
     */
    private static String screenSizeName(Context context) {
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        String screenSizeName;
        switch (screenSize) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                screenSizeName = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                screenSizeName = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                screenSizeName = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                screenSizeName = "xlarge";
                break;
            default:
                screenSizeName = "undefined";
        }

        return screenSizeName;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_facebook, container, false);
        webView = view.findViewById(R.id.webView);
        webView.setWebViewClient(new VideoLinkClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);
        // Exposes HtmlResultBridge to page JavaScript as window.HTMLOUT, so a script can call
        // HTMLOUT.processHTML(...).
        webView.addJavascriptInterface(new HtmlResultBridge(), "HTMLOUT");
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        // On KitKat and later a fixed mobile Chrome user agent is always set; on older releases
        // one is set only for large, xlarge or undefined screens, and the WebView default stays
        // otherwise.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; Android 4.4.2; Nexus 4 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.87 Mobile Safari/537.36");
        }
        else if(screenSizeName(getContext()) == "large" || screenSizeName(getContext()) == "xlarge" || screenSizeName(getContext()) == "undefined"){
            webView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 4.0; en-us; GT-I9300 Build/IMM76D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
        }
        webView.loadUrl("https://m.facebook.com/");
        // A back press that goes down is consumed only when the WebView has history to go back to;
        // otherwise false is returned so the activity handles it. Key-up events always return
        // false.
        webView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    WebView webView = (WebView) v;
                    switch (keyCode) {
                        case KeyEvent.KEYCODE_BACK:
                            if (webView.canGoBack()) {
                                webView.goBack();
                                return true;
                            }
                            break;
                    }
                }
                return false;
            }
        });
        webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The soft keyboard counts as shown when more than 15% of the root height is covered
                Rect r = new Rect();
                webView.getWindowVisibleDisplayFrame(r);
                int rootHeight = webView.getRootView().getHeight();
                // Example: root height 2000 with the visible frame ending at 1400 gives a
                // difference of 600, above 300 (15%), so keyboardVisible becomes 1.
                int heightDiff = rootHeight - r.bottom;
                if (heightDiff > rootHeight * 0.15) {
                    keyboardVisible = 1;
                } else {
                    keyboardVisible = 0;
                }
            }
        });
        String script = null;
        try {
            // The javascript: prefix makes loadUrl run the decoded code in the current page
            // instead of navigating, and the function wrapper keeps its variables out of the
            // page's global scope. UTF-8 is always supported, so the catch is not expected to run.
            script = "javascript:(function(){"+URLDecoder.decode(injectionScript, "UTF-8")+"})()";
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The constructor schedules the task at once: first run after 2 s, then every 2 s.
        reloadTask = new ReloadTask(getActivity(), 2, webView,script);
        return view;
    }
    @Override
    public void onCreate(Bundle arguments) {
        super.onCreate(arguments);
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the timer so it no longer posts loads to the WebView of a destroyed view; the next
        // onCreateView builds a fresh task.
        reloadTask.timer.cancel();
    }
    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    // Re-runs the given script every few seconds while the keyboard is hidden
    protected class ReloadTask extends TimerTask {
        Activity activity;
        WebView webView;
        String url;
        Timer timer;
        /**
         * A TimerTask can be scheduled only once, so each instance gets its own Timer. The delay
         * and period are seconds × 1000 ms, e.g. 2 gives 2000 ms for both.
         */
        public ReloadTask(Activity activity, int seconds, WebView webView, String url) {
            this.activity = activity;
            this.webView = webView;
            this.url = url;
            timer = new Timer();
            timer.schedule(this, seconds * 1000, seconds  * 1000);
        }
        public void run(){
            // Runs on the Timer's background thread; a missing or finishing activity ends the
            // schedule for good.
            if (activity == null || activity.isFinishing()){
                timer.cancel();
            }
            else {
                // WebView calls must happen on the UI thread, so the load is posted there.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // While the keyboard is visible this tick is skipped, not queued; the next
                        // tick checks again.
                        if(keyboardVisible==0){
                            webView.loadUrl(url);
                        }
                    }
                });
            }
        }
    }
    /**
     * Every navigation is routed here, and true is always returned, so the WebView never follows a
     * link on its own.
     */
    private class VideoLinkClient extends WebViewClient {
        @Override
        // Override the loading, checking a link
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.contains(".mp4")) {
                url = url.replace("u00253D", "%3D");
                // For redirect links the real file address is in the src query parameter.
                // getQueryParameter decodes it once and URLDecoder removes a second layer of
                // encoding.
                if(url.contains("video_redirect")){
                    Uri uri = Uri.parse(url);
                    url = uri.getQueryParameter("src");
                    try {
                        url = URLDecoder.decode(url, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                }
                Log.d("Url",url);
                // This timestamp goes into the file name below, giving a distinct name per second.
                String n_date =  DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date().getTime()).toString();
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                // tell the media scanner we can be scanned
                request.allowScanningByMediaScanner();
                mimeType = "video/mp4";
                request.setMimeType(mimeType);
                // The system shows a notification while downloading and keeps it after completion.
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Video-" + n_date + "-Downvids-helper.mp4");
                DownloadManager dm = (DownloadManager) getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
                // The returned download id is not kept; the transfer continues in the system
                // service after this fragment is gone.
                dm.enqueue(request);
            } else {
                view.loadUrl(url);
            }
            return true;
        }
        @Override
        public void onPageStarted(final WebView view, final String url, final Bitmap favicon) {
        }
        @Override
        public void onPageFinished(WebView view, String url) {
        }
    }
    class HtmlResultBridge {
        @JavascriptInterface
        public void processHTML(String html) {
            Log.e("result", html);
        }
    }
}

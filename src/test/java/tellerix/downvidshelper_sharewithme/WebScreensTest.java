/*
 * Robolectric tests of the four web screens: Facebook and Instagram, each as a fragment inside
 * MainActivity and as a standalone activity. Each test opens its screen and checks the first page,
 * the user agent, the HTMLOUT bridge and the timed script loop. It then feeds links to the
 * WebViewClient through click() to see which become DownloadManager requests and which load in the
 * WebView. Finally it removes the screen and checks that the loop no longer touches the old
 * WebView.
 */
package tellerix.downvidshelper_sharewithme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.util.function.IntConsumer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {
    private static final String FACEBOOK_AGENT = "Mozilla/5.0 (Linux; Android 4.4.2; Nexus 4 Build/KOT49H) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/55.0.2883.87 Mobile Safari/537.36";
    private static final String INSTAGRAM_AGENT = "Mozilla/5.0 (iPad; CPU OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1";
    private static final String LOGIN = "https://www.instagram.com/accounts/login/";
    /**
     * Regex for a timestamp of digit groups in year-month-day hour:minute:second form. It is
     * spliced into the expected file-name patterns, whose literal dots are escaped.
     */
    private static final String STAMP = "\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}";

    private Activity activity;
    private ActivityController<? extends Activity> controller;

    @After
    public void finish() {
        activity.finish();
    }

    private WebView openFragment(int itemId) {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(itemId);
        // Runs the fragment commit posted by the menu click, so the fragment's view, and with it
        // R.id.webView, is attached before the lookup.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.webView);
    }

    private WebView openActivity(Class<? extends Activity> type) {
        controller = Robolectric.buildActivity(type).setup();
        activity = controller.get();
        return activity.findViewById(R.id.webView);
    }

    private static String lastUrl(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /** Checks the first page, the HTMLOUT bridge and the 2 s script loop, which skips while the keyboard is open. */
    private static void assertStartAndScriptLoop(WebView webView, String firstUrl, String agent,
                                                 IntConsumer keyboard) throws Exception {
        assertEquals(firstUrl, lastUrl(webView));
        assertEquals(agent, webView.getSettings().getUserAgentString());
        Object bridge = shadowOf(webView).getJavascriptInterface("HTMLOUT");
        Method processHTML = bridge.getClass().getMethod("processHTML", String.class);
        // The bridge's class may not be public, so access checks are turned off before the
        // reflective call.
        processHTML.setAccessible(true);
        processHTML.invoke(bridge, "<p>page</p>");
        // get(0) assumes this is the first log line under the tag result in this test.
        assertEquals("<p>page</p>", ShadowLog.getLogsForTag("result").get(0).msg);
        // With the keyboard flag at 1, a full period passes without a new load. At 0, the next
        // period must load a javascript: URL wrapped as an immediately invoked function, with
        // spaces left unencoded.
        keyboard.accept(1);
        tick();
        assertEquals(firstUrl, lastUrl(webView));
        keyboard.accept(0);
        tick();
        assertTrue(lastUrl(webView).startsWith("javascript:(function(){"));
        assertTrue(lastUrl(webView).endsWith("})()"));
        assertFalse(lastUrl(webView).contains("%20"));
    }

    private static void tick() throws InterruptedException {
        // Waits on the real clock 300 ms past the 2 s period, then drains the main looper so any
        // work queued for it runs; each call costs the suite 2.3 s.
        Thread.sleep(2300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Once its screen is gone, the script loop leaves the old WebView alone. */
    private static void assertLoopStopped(WebView webView) throws InterruptedException {
        String before = lastUrl(webView);
        tick();
        // An unchanged last URL after a full period means no script was loaded into the detached
        // WebView.
        assertEquals(before, lastUrl(webView));
    }

    /** Clicks a link as the page would; returns the download request it made, or null. */
    private ShadowDownloadManager.ShadowRequest click(WebView webView, String url) {
        ShadowDownloadManager downloads = shadowOf((DownloadManager)
                activity.getSystemService(Context.DOWNLOAD_SERVICE));
        // If the request count is unchanged after the click, the link was treated as a page.
        // Otherwise exactly one request must have been added, at index before (0 for a test's
        // first download).
        int before = downloads.getRequestCount();
        // Every link is expected to be consumed by the client, whether it downloads the link or
        // loads it itself.
        assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url));
        if (downloads.getRequestCount() == before) {
            return null;
        }
        assertEquals(before + 1, downloads.getRequestCount());
        return shadowOf(downloads.getRequest(before));
    }

    private static void assertDownload(ShadowDownloadManager.ShadowRequest request, String uri,
                                       String mimeType, String fileName) {
        assertEquals(Uri.parse(uri), request.getUri());
        // Screens that set no MIME type leave it null, which an expected null matches.
        assertEquals(mimeType, request.getMimeType() == null ? null : request.getMimeType().toString());
        assertTrue(request.getDestination().getPath().contains("/Download/"));
        String name = request.getDestination().getLastPathSegment();
        assertTrue(name, name.matches(fileName));
    }

    /** Back goes back in the WebView's history when there is one, else is left to the host. */
    private static void assertBack(WebView webView) {
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // View has no getter for its key listener, so it is read from View's private mListenerInfo
        // holder.
        View.OnKeyListener listener = ReflectionHelpers.getField(
                ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        shadowOf(webView).setCanGoBack(false);
        // Without history the listener must return false so the host handles Back. With history it
        // must consume the key and call goBack exactly once.
        assertFalse(listener.onKey(webView, KeyEvent.KEYCODE_BACK, back));
        shadowOf(webView).setCanGoBack(true);
        assertTrue(listener.onKey(webView, KeyEvent.KEYCODE_BACK, back));
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
    }

    @Test
    public void facebookFragment() throws Exception {
        WebView webView = openFragment(R.id.nav_facebook);
        FacebookFragment fragment = (FacebookFragment)
                ((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
        assertStartAndScriptLoop(webView, "https://m.facebook.com/", FACEBOOK_AGENT,
                flag -> fragment.keyboardVisible = flag);

        // The literal u00253D in the link is expected to become %3D, so oh=au00253Db downloads as
        // oh=a%3Db.
        assertDownload(click(webView, "https://video.example/v.mp4?oh=au00253Db"),
                "https://video.example/v.mp4?oh=a%3Db", "video/mp4",
                "Video-" + STAMP + "-Downvids-helper\\.mp4");
        assertDownload(click(webView, "https://lm.facebook.com/video_redirect/?src=https%3A%2F%2Fvideo.example%2Fw.mp4%3Fx%3D1"),
                "https://video.example/w.mp4?x=1", "video/mp4",
                "Video-" + STAMP + "-Downvids-helper\\.mp4");

        assertNull(click(webView, "https://m.facebook.com/story.php"));
        assertEquals("https://m.facebook.com/story.php", lastUrl(webView));
        assertBack(webView);
        // Switching to home replaces the fragment, and after that the loop must stop.
        shadowOf(activity).clickMenuItem(R.id.nav_home);
        shadowOf(Looper.getMainLooper()).idle();
        assertLoopStopped(webView);
    }

    @Test
    public void instagramFragment() throws Exception {
        WebView webView = openFragment(R.id.nav_instagram);
        InstagramFragment fragment = (InstagramFragment)
                ((MainActivity) activity).getSupportFragmentManager().findFragmentById(R.id.container);
        // Same checks as the Facebook fragment, but Instagram starts at its login page and its
        // flag field is keyboardOpen.
        assertStartAndScriptLoop(webView, LOGIN, INSTAGRAM_AGENT, flag -> fragment.keyboardOpen = flag);

        assertDownload(click(webView, "https://cdn.example/v.mp4?k=u00253D"),
                "https://cdn.example/v.mp4?k=%3D", "video/mp4",
                STAMP + "Video - Downvids Helper\\.mp4");
        // A .jpeg link is saved as image/jpeg under a .jpg name, and the stamp sits directly
        // before the label with no separator.
        assertDownload(click(webView, "https://cdn.example/p.jpeg"),
                "https://cdn.example/p.jpeg", "image/jpeg",
                STAMP + "Photo - Downvids Helper\\.jpg");

        assertNull(click(webView, "https://www.instagram.com/explore/"));
        assertEquals("https://www.instagram.com/explore/", lastUrl(webView));
        assertBack(webView);
        shadowOf(activity).clickMenuItem(R.id.nav_privacy);
        shadowOf(Looper.getMainLooper()).idle();
        assertLoopStopped(webView);
    }

    @Test
    public void facebookActivity() throws Exception {
        WebView webView = openActivity(FacebookActivity.class);
        assertStartAndScriptLoop(webView, "https://m.facebook.com/", FACEBOOK_AGENT,
                flag -> ((FacebookActivity) activity).keyboardVisible = flag);

        String redirect = "https://lm.facebook.com/video_redirect/?src=v.mp4u00253D";
        // Unlike the fragment, the activity downloads the redirect URL itself with only u00253D
        // replaced, sets no MIME type and names the file with spaced separators.
        assertDownload(click(webView, redirect), redirect.replace("u00253D", "%3D"), null,
                "Video - " + STAMP + " - Downvids helper\\.mp4");
        assertNull(click(webView, "https://m.facebook.com/home.php"));
        assertEquals("https://m.facebook.com/home.php", lastUrl(webView));
        // Destroyed without finishing, as on rotation.
        controller.pause().stop().destroy();
        assertLoopStopped(webView);
    }

    @Test
    public void instagramActivity() throws Exception {
        WebView webView = openActivity(InstagramActivity.class);
        assertStartAndScriptLoop(webView, LOGIN, INSTAGRAM_AGENT,
                flag -> ((InstagramActivity) activity).keyboardVisible = flag);

        // The Instagram activity sets no MIME type but names files as the Instagram fragment does.
        assertDownload(click(webView, "https://cdn.example/v.mp4"), "https://cdn.example/v.mp4",
                null, STAMP + "Video - Downvids Helper\\.mp4");
        assertDownload(click(webView, "https://cdn.example/p.jpg"), "https://cdn.example/p.jpg",
                null, STAMP + "Photo - Downvids Helper\\.jpg");
        assertNull(click(webView, "https://www.instagram.com/explore/"));
        assertEquals("https://www.instagram.com/explore/", lastUrl(webView));
        controller.pause().stop().destroy();
        assertLoopStopped(webView);
    }
}

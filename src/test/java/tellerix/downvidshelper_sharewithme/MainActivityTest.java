/*
 * Robolectric tests of MainActivity's start-up and menu navigation. A fully set-up activity is
 * built per test, menu clicks go through the activity's shadow, and each check reads whatever
 * fragment R.id.container holds afterwards.
 */
package tellerix.downvidshelper_sharewithme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.webkit.WebView;
import android.widget.ImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit makes a new instance per test, so each test gets its own activity already taken
     * through setup().
     */
    private final ActivityController<MainActivity> controller =
            Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity activity = controller.get();

    @After
    public void finish() {
        activity.finish();
    }

    private Fragment open(int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        // The fragment transaction commits asynchronously, so without draining the main looper
        // findFragmentById would still return the previous screen.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void startShowsHomeAndAsksForPermissions() {
        Fragment home = activity.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(home instanceof HomeFragment);
        ImageView image = home.getView().findViewById(R.id.imageView2);
        assertEquals(R.mipmap.background, shadowOf(image.getBackground()).getCreatedFromResId());

        // Only the last request is recorded. Of the helper calls made in onCreate, the final one
        // is expected to carry code 1 with read, write and camera, in that order.
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {permission.READ_EXTERNAL_STORAGE,
                permission.WRITE_EXTERNAL_STORAGE, permission.CAMERA}, request.requestedPermissions);
    }

    @Test
    public void menuSwitchesScreens() {
        assertTrue(open(R.id.nav_facebook) instanceof FacebookFragment);
        assertTrue(open(R.id.nav_instagram) instanceof InstagramFragment);
        Fragment downloads = open(R.id.nav_downloads);
        assertTrue(downloads instanceof DownloadManagerFragment);
        assertTrue(downloads.getView().isShown());
        assertTrue(open(R.id.nav_home) instanceof HomeFragment);
    }

    @Test
    public void privacyScreenShowsTheBundledPage() throws Exception {
        WebView privacy = open(R.id.nav_privacy).getView().findViewById(R.id.privacy);
        assertEquals("file:///android_asset/privacy.html", shadowOf(privacy).getLastLoadedUrl());
        // open() throws if the asset is missing and read() gives -1 on an empty file, so the check
        // fails in both cases; a zero first byte would also fail it.
        assertTrue(activity.getAssets().open("privacy.html").read() > 0);
    }
}

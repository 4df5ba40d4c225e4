/*
 * Checks that PermissionHelper requests only permissions the app lacks, and that AnalyticsClient
 * refuses a null measurement service.
 */
package tellerix.downvidshelper_sharewithme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest.permission;
import android.app.Activity;

import com.google.firebase.analytics.AnalyticsClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermissionsAndAnalyticsTest {

    @Test
    public void permissionsAreAskedOnlyWhenNotGranted() {
        // A plain Activity is used so that no requests made by MainActivity.onCreate are already
        // recorded on the shadow.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionHelper helper = new PermissionHelper(activity);
        shadowOf(activity.getApplication()).grantPermissions(permission.WRITE_EXTERNAL_STORAGE);
        helper.requestWriteStoragePermission();
        // Write access was granted first, so the helper is expected to request nothing and no
        // request is recorded.
        assertNull(shadowOf(activity).getLastRequestedPermission());

        helper.requestReadStoragePermission();
        // Read access is missing, so one request with code 1 is expected, and it carries three
        // permissions rather than only the read one.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestedPermissions.length);
    }

    @Test
    public void analyticsClientRefusesANullService() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        assertNotNull(AnalyticsClient.getInstance(activity));
        assertThrows(NullPointerException.class, () -> new AnalyticsClient(null));
    }
}

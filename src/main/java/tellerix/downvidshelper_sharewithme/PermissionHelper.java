/*
 * Asks the user for runtime permissions on behalf of one Activity. Each request method checks a
 * single permission and, when it is not granted, requests the whole shared array at once.
 */
package tellerix.downvidshelper_sharewithme;

import android.Manifest.permission;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

public class PermissionHelper {
    private Activity activity;
		/**
		 * The array holds external storage read and write plus camera, so every request shows one
		 * dialog covering all three.
		 */
		private static String[] permissions = new String[] {
			permission.READ_EXTERNAL_STORAGE,
			permission.WRITE_EXTERNAL_STORAGE,
			permission.CAMERA
		};
    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public void requestWriteStoragePermission() {
        if (ActivityCompat.checkSelfPermission(activity,
				 permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Every method passes request code 1, so the activity's result callback cannot tell
            // which method made the request.
            ActivityCompat.requestPermissions(
				activity,
				permissions,
				1);
        }
    }
		public void requestReadStoragePermission() {
			if (ActivityCompat.checkSelfPermission(activity,
					 permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

				ActivityCompat.requestPermissions(
					activity,
					permissions,
					1);
			}
		}
    public void requestInternetPermission() {
        if (ActivityCompat.checkSelfPermission(activity,
				 permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
				activity,
				permissions,
				1);
        }
    }
}

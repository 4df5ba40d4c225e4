/*
 * Hosts the app's screens in a single container. On a fresh start it shows the home fragment, then
 * asks PermissionHelper for storage and internet permissions and calls
 * AnalyticsClient.getInstance. Each options-menu item builds a new fragment that show() swaps into
 * R.id.container, so only one screen is attached at a time.
 */
package tellerix.downvidshelper_sharewithme;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.google.firebase.analytics.AnalyticsClient;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // After recreation the fragment manager restores the fragment that was showing, and
        // replacing it here would send the user back to home.
        if (savedInstanceState == null) {
            show(new HomeFragment());
        }
        PermissionHelper permissionHelper = new PermissionHelper(this);
        permissionHelper.requestWriteStoragePermission();
        permissionHelper.requestReadStoragePermission();
        permissionHelper.requestInternetPermission();
        AnalyticsClient.getInstance(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.nav_home:
                show(new HomeFragment());
                return true;
            case R.id.nav_facebook:
                show(new FacebookFragment());
                return true;
            case R.id.nav_instagram:
                show(new InstagramFragment());
                return true;
            case R.id.nav_downloads:
                show(new DownloadManagerFragment());
                return true;
            case R.id.nav_privacy:
                show(new PolicyFragment());
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void show(Fragment fragment) {
        // Replace removes the current fragment. The commit runs later on the main thread and adds
        // no back-stack entry, so Back does not restore the previous screen.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
    }
}

/*
 * Supplies a fragment whose whole view is inflated from the fragment_download_manager layout
 * without attaching it to the container, so the host adds it itself; it keeps no state or behavior
 * of its own.
 */
package tellerix.downvidshelper_sharewithme;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DownloadManagerFragment extends Fragment {
    public DownloadManagerFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_download_manager, container, false);
    }
}

/*
 * Shows a static home screen: it inflates fragment_home and gives the imageView2 ImageView its
 * background. It keeps no state and does no other work.
 */
package tellerix.downvidshelper_sharewithme;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class HomeFragment extends Fragment {

    public HomeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        ImageView imageView = view.findViewById(R.id.imageView2);
        // The mipmap image is set as the view's background, not its image content, so it is scaled
        // to the view's bounds.
        imageView.setBackgroundResource(R.mipmap.background);
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}

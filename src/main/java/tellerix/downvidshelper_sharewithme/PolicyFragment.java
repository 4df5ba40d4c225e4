/*
 * Shows a privacy page bundled with the app: the fragment inflates its layout, turns on JavaScript
 * and image loading for the WebView in it, and loads an HTML file from the assets folder.
 */
package tellerix.downvidshelper_sharewithme;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class PolicyFragment extends Fragment {

	/**
	 * Fragments need a public no-argument constructor so the framework can re-create them, for
	 * example after a configuration change.
	 */
	public PolicyFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_policy,
				container, false);
		WebView policyWebView = rootView.findViewById(R.id.privacy);
		policyWebView.setWebChromeClient(new WebChromeClient());
		policyWebView.getSettings().setLoadsImagesAutomatically(true);
		policyWebView.getSettings().setJavaScriptEnabled(true);
		policyWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		policyWebView.loadUrl("file:///android_asset/privacy.html");
		return rootView;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onDetach() {
		super.onDetach();
		// Clearing the listener on detach keeps the fragment from holding a reference to a host it
		// has left.
		policyListener = null;
	}
	public interface PolicyListener{
	}
	private PolicyListener policyListener;

}

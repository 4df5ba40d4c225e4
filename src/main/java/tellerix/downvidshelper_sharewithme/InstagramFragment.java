package tellerix.downvidshelper_sharewithme;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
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

public class InstagramFragment extends Fragment {
/**
 * Holds 1 while the soft keyboard is judged open and 0 otherwise. The layout listener writes it,
 * and ReloadTask reads it on the UI thread.
 */
public int keyboardOpen=0;
	/**
	 * The script is kept percent-encoded and is decoded once, as UTF-8, when the view is built.
	 * Edit it in that encoded form.
	 */
	final String injectionScript="function%20insinj()%7B%0Avar%20currentLocation%20%3D%20window.location%3B%0Aif(currentLocation!%3D%27https%3A%2F%2Fwww.instagram.com%2Faccounts%2Flogin%2F%27)%7B%0Avar%20orjinaldocument%20%3D%20document.body.innerHTML%3B%0Avar%20matches%20%3D%20document.body.innerHTML.match(%2Farticle%5B%5CS%5Cs%5D*%3F%5C%2Farticle%2Fg)%3B%0Avar%20effector%3D%27%3Cdiv%20id%3D%22effectorfordw%22%20style%3D%22display%3Anone%22%3E%3C%2Fdiv%3E%27%3B%0Aif(matches!%3Dnull)%7B%0Afor(x%3D0%3Bx%3Cmatches.length%3Bx%2B%2B)%7B%0A%09if(matches%5Bx%5D!%3Dnull)%7B%0A%09if(matches%5Bx%5D.indexOf(effector)%3D%3D%3D-1)%7B%0Avar%20ustparca%20%3D%20matches%5Bx%5D.match(%2Fsrc%3D%22%5B%5CS%5Cs%5D*%3F%22%5B%5CS%5Cs%5D*%3Fsrc%3D%22%5B%5CS%5Cs%5D*%3F%22%2Fg)%3B%0Aif(ustparca%5B0%5D!%3Dnull)%7B%0Avar%20altparca%20%3D%20ustparca%5B0%5D.replace(%2Fsrc%3D%22%2F%2C%27%27).match(%2Fsrc%3D%22%5B%5CS%5Cs%5D*%3F%22%2Fg)%3B%0Aif(altparca%5B0%5D!%3Dnull)%7B%0Avar%20filereplaced%20%3D%20altparca%5B0%5D.replace(%2Fsrc%3D%22%2Fg%2C%20%22%22).replace(%2F%22%2Fg%2C%27%27)%3B%0AtheParent%20%3D%20document.getElementsByTagName(%27header%27)%5Bx%5D%3B%0AtheKid%20%3D%20document.createElement(%22div%22)%3B%0AtheKid.innerHTML%20%3D%20effector%2B%22%3Cdiv%20style%3D%5C%22left%3A15%25%3Btext-align%3Aright%3Bpadding%3A9px%3Bwidth%3A100%25%5C%22%3E%3Ca%20target%3D%5C%22_blank%5C%22%20%20href%3D%5C%22%22%2Bfilereplaced%2B%22%5C%22%20style%3D%5C%22padding%3A5px%3Bborder%3A1px%20solid%20%23ccc%3Bfont-size%3A22px%3B%5C%22%3EDownload%3C%2Fa%3E%3C%2Fdiv%3E%22%3B%0AtheParent.appendChild(theKid)%3B%0A%7D%0A%7D%0A%7D%0A%7D%0A%7D%0A%7D%0A%7D%0Aelements%20%3D%20document.getElementsByClassName(%27_hcq2b%27)%3B%0Aif(elements%5B0%5D!%3Dnull)%7B%0Aelements%5B0%5D.style.display%20%3D%20%22none%22%3B%0A%7D%0Areturn%20true%3B%0A%7D%0Ainsinj()%3B";
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_instagram,
				container, false);
		webView = rootView.findViewById(R.id.webView);
		webView.setWebViewClient(new DownloadWebViewClient());
		webView.setWebChromeClient(new WebChromeClient());
		webView.getSettings().setLoadsImagesAutomatically(true);
		webView.getSettings().setJavaScriptEnabled(true);
		// Page scripts reach processHTML through the name "HTMLOUT", so this name and the method
		// name must stay matched.
		webView.addJavascriptInterface(new HtmlResultBridge(), "HTMLOUT");
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// Every request sends this fixed user agent instead of the WebView default.
		webView.getSettings().setUserAgentString("Mozilla/5.0 (iPad; CPU OS 9_1 like Mac OS X) AppleWebKit/601.1.46 (KHTML, like Gecko) Version/9.0 Mobile/13B143 Safari/601.1");
    webView.loadUrl("https://www.instagram.com/accounts/login/");
		// Back is consumed only on key-down and only when there is history. Otherwise returning
		// false lets the host handle it.
		webView.setOnKeyListener(new View.OnKeyListener()
    {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event)
        {
            if(event.getAction() == KeyEvent.ACTION_DOWN){
                WebView webView = (WebView) v;

                switch(keyCode){
                    case KeyEvent.KEYCODE_BACK:
                      if(webView.canGoBack()){
                          webView.goBack();
                          return true;
                      }
                      break;
                }
            }
            return false;
        }
    });
		webView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
				@Override
			public void onGlobalLayout()
			{
				Rect r = new Rect();
				webView.getWindowVisibleDisplayFrame(r);
				int screenHeight = webView.getRootView().getHeight();

				// r.bottom is the position above soft keypad or device button.
				// if keypad is shown, the r.bottom is smaller than that before.
				int keypadHeight = screenHeight - r.bottom;

				// The keyboard counts as open when the hidden part exceeds 15% of the root height.
				// For example, with a 2000 px root, a visible bottom at 1400 gives 600 > 300, so
				// it is open. A 100 px button bar gives 100 < 300, so it is closed.
				if (keypadHeight > screenHeight * 0.15) {
					// keyboard is opened
					keyboardOpen=1;
				}
				else {
					// keyboard is closed
					keyboardOpen=0;
				}
			}
		}
		);
		String js = null;
		try {
			// The decoded script is wrapped in a javascript: function call, so loadUrl runs it
			// inside the current page.
			js = "javascript:(function(){" +
				URLDecoder.decode(

					injectionScript,

					"UTF-8")

				+ "})()";

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// The script first runs after 2 s and then every 2 s. It stops when the view is destroyed
		// or once the activity is null or finishing.
		reloadTask = new ReloadTask(getActivity(),2,webView,js);
		return rootView;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		reloadTask.tm.cancel();
	}
	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
	public interface FragmentListener{
	}
	private WebView webView;
	private ReloadTask reloadTask;
	private FragmentListener listener;
	private String mediaType;
	private String mimeType;
	private String fileExtension;
	
	/**
	 * Cette classe permet de lancer un le téléchargement après un clic du côté du JavaScript
	 * La fonction est la suivante:
	 * public boolean shouldOverrideUrlLoading (WebView view, String url)
	 * Cette fonction est appelé VOTRE vue est chargé avec une url après un clic.
	 */
	private class DownloadWebViewClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading (WebView view, String url) {
			// Matching is by substring anywhere in the URL, query included. ".mp4" is tested
			// first, so a URL holding both goes as video. ".jpeg" files are saved with ".jpg".
			if(url.contains(".mp4") || url.contains(".jpg") || url.contains(".jpeg"))
			{
				if(url.contains(".mp4")){
					mediaType = "Video";
					mimeType = "video/mp4";
					fileExtension = ".mp4";
				} else if (url.contains(".jpg")){
					mediaType = "Photo";
					mimeType = "image/jpeg";
					fileExtension = ".jpg";
				} else {
					mediaType = "Photo";
					mimeType = "image/jpeg";
					fileExtension = ".jpg";
				}
				// The literal text "u00253D" becomes "%3D" before the URL is parsed.
				url = url.replace("u00253D","%3D");
				Log.d("Url",url);
				CharSequence timestamp = DateFormat.format("yyyy-MM-dd hh:mm:ss", new Date().getTime());
				// Ayant le lien de l'image
				DownloadManager.Request dmr = new DownloadManager.Request(Uri.parse(url));
				// Ajout des informations concernant le téléchargement
				dmr.allowScanningByMediaScanner(); // VIsible dans la galerie par défaut
				dmr.setMimeType(mimeType);
				dmr.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				// The file name has no separator after the timestamp, for example
				// "<timestamp>Video - Downvids Helper.mp4".
				dmr.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, timestamp + mediaType + " - Downvids Helper" + fileExtension);
				// On obtient le service de téléchargement
				DownloadManager dm = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
				// On lance le téléchargement
				dm.enqueue(dmr);
			}
			else
			{
				// Dans le cas ou ce n'est pas une image celui charge simplement la page
				view.loadUrl(url);
			}
			// Every navigation returns true, so the WebView never loads a URL on its own.
			// Non-media pages are loaded explicitly above.
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}
	}
	
	class HtmlResultBridge {
		// Le nom de cette méthode ne peut pas être changé
		@JavascriptInterface
		public void processHTML(String html) {
			// The whole string is logged at error level.
			Log.e("result", html);
		}
	}

	// Re-runs the script every few seconds while the keyboard is hidden
	protected class ReloadTask extends TimerTask {
		Activity activity;
		WebView webView;
		String script;
		Timer tm;

	public ReloadTask (Activity activity, int seconds, WebView webView, String script) {
		this.activity = activity;
		this.webView = webView;
		this.script = script;
		tm = new Timer();
        // Delay and period are both the given seconds in milliseconds, so 2 gives 2000 ms.
        tm.schedule(this, seconds * 1000, seconds * 1000);
    }

    @Override
    public void run() {
    	if (activity != null && !activity.isFinishing()) {
			activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Injection is skipped while the keyboard flag is 1, so the page is not
						// re-scripted during typing.
						if (keyboardOpen == 0) {
							webView.loadUrl(script);
						}
					}
				});
    	}else{
    		// This cancels the timer, and its thread, on the first tick after the activity goes.
    		tm.cancel();
    	}
    }
   }

}

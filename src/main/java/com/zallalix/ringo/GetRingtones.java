/*
 * Hosts the tone shop web page and turns its audio links into tone downloads. onCreate first
 * requires the primary SD card. It then enables JavaScript, installs the URL router and a script
 * bridge named demo, and loads the shop URL with the version, the distributor and, for locked
 * installs, a trial flag. The router sends other hosts to the browser and loads non-audio shop
 * pages in place. Audio links go to downloadTone, which picks the ToneImporter type and runs the
 * import.
 */
package com.zallalix.ringo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.nullwire.trace.ExceptionHandler;

import java.net.URLEncoder;

public class GetRingtones extends Activity {
    private WebView mWebView;
    private static final String LOG_TAG = "GetRingtones";
    private static final String SHOP_HOST = "tone-shop.example";
    private Handler mHandler = new Handler();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
    	super.onCreate(icicle);
    	ExceptionHandler.register(this);
    	
    	setContentView(R.layout.get_ringtones);
  
    	
    	// Tones are saved to storage, so without a primary SD card the activity shows a toast and
    	// finishes before any web view setup.
    	if (!ToneImporter.isPrimarySDCardAvailable()) {
			Toast toast = Toast.makeText(this, "You need an SD card to get tones",
					Toast.LENGTH_LONG);
			toast.show();
			finish();
			return;
    	}
    	
        mWebView = (WebView) findViewById(R.id.webview);

        WebSettings settings = mWebView.getSettings();
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);

        mWebView.setWebViewClient(new MyWebViewClient());

        mWebView.addJavascriptInterface(new DemoJavaScriptInterface(), "demo");
        
        try {
        	// Both values are URL-encoded so spaces or ampersands in them cannot break the query
        	// string; any exception while building or loading leaves the page blank.
        	String urlToLoad = "https://" + SHOP_HOST + "/ringotones/android.php?android=1&userng=1&version="+
				URLEncoder.encode(Prefs.getVersionName(this), "UTF-8") + "&distributor="+
				URLEncoder.encode(Prefs.getVendorUrlFromModuleDescription(), "UTF-8");
        	
        	if (!Prefs.getIsUnlockedPref(this)) {
        		urlToLoad += "&trial=1";
        	}
        	
        	mWebView.loadUrl(urlToLoad);
        } catch (Exception ex) {
        }
    }

    final class MyWebChromeClient extends WebChromeClient {
        @Override
        public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        	EPLog.d(LOG_TAG, message);
        	result.confirm();
        	return true;
        }
    }
    
    final class DemoJavaScriptInterface {
        public void clickOnAndroid() {
            // Bridge calls from page script do not arrive on the UI thread, so the script call is
            // posted to mHandler, which was created with the activity on the main thread.
            mHandler.post(new Runnable() {
				@Override
                public void run() {
                    mWebView.loadUrl("javascript:wave()");
                }
            });
        }
    }
    
    /**
     * isRingtone chooses TYPE_RINGTONE over TYPE_SMS_TONE, and isTemp is passed to ToneImporter
     * unchanged.
     */
    private void downloadTone(String url, boolean isRingtone, boolean isTemp) {
    	ToneImporter importer;
    	
        if (isRingtone) {
            importer = new ToneImporter(this, url, ToneImporter.TYPE_RINGTONE, true, isTemp);    		
        } else {
    		importer = new ToneImporter(this, url, ToneImporter.TYPE_SMS_TONE, true, isTemp);    		        	
        }
        
        importer.doImport();	
    }
    
    private class MyWebViewClient extends WebViewClient {
    	
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri uri = null;	
        
        if (url != null) {
        	uri = Uri.parse(url);
        }

        if (uri != null && !SHOP_HOST.equals(uri.getHost())) {
        	// other sites open in the browser, away from this page's script bridge, and their
        	// files are never saved as tones
        	startActivity(new Intent(Intent.ACTION_VIEW, uri));
        	return true;
        }

        String extension="";
        
        if (uri != null) {
        	extension = ToneImporter.mimeTypeForFile(uri.getLastPathSegment());
        }
        
        // A non-empty result means ToneImporter maps the last path segment to a media type;
        // anything else is treated as a page and loaded in this view.
        if (extension.length() ==0) {
        	//it's not an audio file
            view.loadUrl(url);
        } else {
            // For example, a link ending in download=1&sms=1 saves an SMS tone, download=1 alone
            // saves a ringtone, and a link with no download parameter becomes a temporary SMS-type
            // download.
            if (uri.getQueryParameter("download") != null) {
                if (uri.getQueryParameter("sms") != null) {
                	//is sms download
                    downloadTone(url, false, false);
                } else {
                	//ringtone download
                    downloadTone(url, true, false);
                }
 
            } else {
            	//it's a temp download
                downloadTone(url, false, true);
            }
        }
        // Returning true tells the WebView that every URL has been handled here, including the
        // in-place loadUrl.
        return true;
        }
    }
}

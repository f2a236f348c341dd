package norrovel.com;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;

public class Facebook69564 extends AndromoActivity
{
	WebView webView;
	MenuItem refreshItem;
	private String currentUrl;
	int sourceId = -1;
	private boolean resumed;
	private int pendingCode = -1;
	private boolean useExternalHandler = false;
	private boolean loading = false;
	/**
	 * Both permissions are requested together, and a grant requires both.
	 */
	private static String[] locationPermissions = new String[] { "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_COARSE_LOCATION" };
	private static AndromoActivity.NavigationHelper andromoHelper = new AndromoActivity.NavigationHelper();
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	private GeolocationPermissions.Callback locationCallback = null;
	private String locationOrigin = null;
	
	/**
	 * Returns false for a null path or any ".." segment, so a URL cannot climb out of the asset
	 * folder. Tabs and line breaks are stripped first, and both slash kinds split segments. For
	 * example, "/a/..\\b" yields the segments "a", "..", "b" and is rejected.
	 */
	private static boolean staysInAssetFolder(String url)
	{
		String path = Uri.parse(url).getPath();
		if (path == null)
			return false;
		for (String segment : path.replaceAll("[\\t\\n\\r]", "").split("[/\\\\]"))
		{
			if (segment.equals(".."))
				return false;
		}
		return true;
	}

	private void invokeWebViewMethod(String methodName)
	{
		if (webView != null)
			try
			{
				// Called by reflection; failures are ignored
				WebView.class.getMethod(methodName).invoke(webView);
			}
			catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
			{
			}
	}

	protected final void startRefreshAnimation()
	{
		if (refreshItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
	}
	
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Facebook69564_activity_title);
	}

	protected String getActivityTypeForAnalytics()
	{
		return "Website";
	}

	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	protected boolean isDetailActivity()
	{
		return false;
	}

	protected boolean isParentReachable()
	{
		return andromoHelper.isParentReachable(this, "material");
	}

	protected boolean isToolbarEnabled()
	{
		return true;
	}

	public void onBackPressed()
	{
		super.onBackPressed();
	}

	public void onCreate(Bundle bundle)
	{
		super.onCreate(bundle);
		// -1 marks an unset source id, so it is looked up only once.
		if (sourceId == -1)
			sourceId = SourceIdHelper.getSourceId(this);
		setToolbarTitle(R.string.Facebook69564_activity_title);
		// Must run before the CookieSyncManager.getInstance calls in onResume, onPause and
		// onPageFinished.
		CookieSyncManager.createInstance(this);
		webView = findViewById(R.id.webView1);
		webView.setWebChromeClient(new ChromeClient());
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);
		webView.setWebViewClient(new PageClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		CookieManager.getInstance().setAcceptCookie(true);
		CookieManager.getInstance().setAcceptFileSchemeCookies(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		// zoomEnabled drives all four zoom settings together. The on-screen zoom controls stay
		// hidden either way.
		webView.getSettings().setBuiltInZoomControls(this.zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(this.zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(this.zoomEnabled);
		webView.getSettings().setUseWideViewPort(this.zoomEnabled);
		// Bind the download listener
		webView.setDownloadListener(new DownloadListener()
        {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength)
            {
                // Hands the download to another app using the server's MIME type. If no app
                // matches, the URL opens in a browser.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(Uri.parse(url), mimetype);
                try
                {
                    startActivity(i);
                }
                catch (ActivityNotFoundException e)
                {
                    // No app handles this content type, so pass the URL on for opening in the browser instead
                    UrlIntents.openInBrowser(webView.getContext(), url);
                }
            }
        });

		// Determine which page to load OR which webView state to restore
		String navigationUrl = "";
		// Retrieve the URL sent from the activity that started this one (if any)
		Intent intent = getIntent();
		if (intent != null)
			navigationUrl = intent.getStringExtra("norrovel.com.NAVIGATION_PAGE");
		// The intent extra is appended to the asset folder path and wins over any saved state. A
		// rejected or absent extra falls back to the restored history, or to the configured start
		// URL on a fresh start.
		if (navigationUrl != null && !navigationUrl.equals("") && staysInAssetFolder("file:///android_asset/Facebook69564" + navigationUrl))
		{
			// Load the page from the local assets
			navigationUrl = "file:///android_asset/Facebook69564" + navigationUrl;
			webView.loadUrl(navigationUrl);
		}
		else
		{
			if (bundle != null)
				webView.restoreState(bundle);
			else
				webView.loadUrl(getString(R.string.Facebook69564_webview_content));
		}
		findViewById(R.id.contentAdLayout);
		AdManager.setAdsEnabled(false);
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the menu bar if it is present.
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// Retrieve important menu items, for later reference
		refreshItem = menu.findItem(R.id.refresh);
		// If we were already loading a page, start the animation
		if (loading)
			startRefreshAnimation();
		return super.onCreateOptionsMenu(menu);
	}

	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		findViewById(R.id.contentAdLayout);
		AdManager.setAdsEnabled(false);
	}

	public void onDestroy()
	{
		if (webView != null)
			webView.destroy();
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the webview history first and leaves the activity only when no history
		// remains, or when the webview is gone with its render process.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && (webView.canGoBack()))
		{
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.refresh)
		{
			if (webView != null)
			{
				// Loads currentUrl rather than calling reload(), because after an error the
				// webview itself shows about:blank.
				if (currentUrl != null)
					webView.loadUrl(currentUrl);
				else
					webView.reload();
			}
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void onPause()
	{
		super.onPause();
		invokeWebViewMethod("onPause");
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Request code 1 matches the location requests made in ChromeClient. Access is granted
		// only if the result array is non-empty and every entry is granted, so an interrupted
		// request with empty results denies.
		if (requestCode == 1 && locationCallback != null && locationOrigin != null)
		{
			boolean granted = (grantResults.length > 0);
			if (granted)
			{
				for (int grant : grantResults)
				{
					if (grant != PackageManager.PERMISSION_GRANTED)
					{
						granted = false;
						break;
					}
				}
			}
			// The last argument false keeps the decision from being remembered, so the page is
			// asked again next time. The callback is then cleared so a later result cannot answer
			// it twice.
			locationCallback.invoke(locationOrigin, granted, false);
			locationCallback = null;
			locationOrigin = null;
		}
		else
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	public void onResume()
	{
		super.onResume();
		invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	public void onSaveInstanceState(Bundle outState)
	{
		// Saves the webview history that onCreate passes to restoreState.
		if (webView != null)
			webView.saveState(outState);
	}
	
	public void onStart()
	{
		super.onStart();
	}

	public void onStop()
	{
		super.onStop();
	}

	protected void setContentView()
	{
		setContentView(R.layout.webview_main);
	}

	final class ChromeClient extends WebChromeClient
	{
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the size the page asked for. An estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(2 * estimatedSize);
		}
		
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback)
		{
			if (geolocationEnabled)
			{
				// Grant right away if the runtime permissions are already held, otherwise request them
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Facebook69564.this, "android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED && android.support.v4.content.ContextCompat.checkSelfPermission(Facebook69564.this, "android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_GRANTED)
					callback.invoke(origin, true, false);
				else
				{
					// These are kept so onRequestPermissionsResult or the dialog can answer the
					// page once the user decides.
					locationCallback = callback;
					locationOrigin = origin;
					if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook69564.this, "android.permission.ACCESS_FINE_LOCATION") || ActivityCompat.shouldShowRequestPermissionRationale(Facebook69564.this, "android.permission.ACCESS_COARSE_LOCATION"))
					{
				    	String message = getString(R.string.location_permission_request);
			            DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
			                public void onClick(DialogInterface dialog, int button) {
			                	switch (button) {
			                    // If the user pressed OK, request for the runtime permission to access device location
			                    case DialogInterface.BUTTON_POSITIVE:
				                    ActivityCompat.requestPermissions(Facebook69564.this, locationPermissions, 1);
				                    break;
			                    case DialogInterface.BUTTON_NEGATIVE:
			                   		// A negative button or a cancel answers the page with a
			                   		// denial, so its geolocation request does not wait forever.
			                   		locationCallback.invoke(locationOrigin, false, false);
			                    	break;
			                	}
			                }
			            };
		
			            android.support.v7.app.AlertDialog.Builder alert = new android.support.v7.app.AlertDialog.Builder(Facebook69564.this);
		                alert.setMessage(message).setPositiveButton(android.R.string.ok, buttonListener).setNegativeButton(android.R.string.cancel, buttonListener).setOnCancelListener(new DialogInterface.OnCancelListener() {
		                    @Override
		                    public void onCancel(DialogInterface dialog) {
		                		locationCallback.invoke(locationOrigin, false, false);
		                    }}).create().show();
					}
					else
						ActivityCompat.requestPermissions(Facebook69564.this, locationPermissions, 1);
				}
			}
			else
				callback.invoke(origin, false, false);
		}
	}

	final class PageClient extends WebViewClient
	{
		/**
		 * The last URL routed by handleUrlScheme, used to recover when the webview reports
		 * about:blank.
		 */
		String lastUrl = "";
		
		private void showConnectionError(final WebView view, String url)
		{
			// Show the error dialog only if the URL matches the current URL
			if (currentUrl != null && currentUrl.equals(url))
			{
				// Replace the error page with a blank page
			    view.loadUrl("about:blank");
				// Only show the dialog while the activity is in the foreground and not finishing
				if (resumed && !isFinishing())
				{
					android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(Facebook69564.this);
					builder.setTitle("No Internet connection");
					builder.setMessage("Please check your connection and try again.");
					builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (currentUrl != null)
								view.loadUrl(currentUrl);
						}});
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}});
					builder.create().show();
				}
			}
		}
		
		/**
		 * Records lastUrl before launching. Any failure shows a toast and returns false.
		 */
		private boolean openInExternalApp(Uri uri, String originalScheme)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = UrlIntents.createIntent(uri, originalScheme);
				startActivity(intent);
			}
			catch (Exception e)
			{
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}
		
		private boolean handleUrlScheme(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String url = uri.toString();
			// Pass this link to the device for handling.
			// Note that we must save the last URL for reference in case of subsequent about:blank loads
			if (UriChecks.needsExternalOpen(uri))
			{
				if (!UrlIntents.openUri(Facebook69564.this, uri))
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayText(uri)), Toast.LENGTH_SHORT).show();
				}
				lastUrl = uri.toString();
				return true;
			}
			// If this is a "tel" link, open the dialer
			if ("tel".equals(scheme))
			{
				// Use the ACTION_DIAL intent so that no extra permission is required
				launchIntentForUri(Intent.ACTION_DIAL, UriBuilder.rewrite(UriChecks.dialUri(uri), 5432), R.string.dialer_not_available);
				return true;
			}
			// When useExternalHandler is set, sms links skip this branch and go through the
			// external-handler logic below.
			if (!useExternalHandler && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				// Adjust the SMS/SMSTO URI before passing it on
				uri = UriBuilder.rewrite(uri, 5432);
				openInExternalApp(uri, scheme);
				return true;
			}
			// If this is a "mailto" link, let the device handle it
			if ("mailto".equals(scheme))
			{
				launchIntentForUri(Intent.ACTION_VIEW, UriBuilder.rewrite(uri, 5418), R.string.no_email_clients_configured);
				return true;
			}
			// If this is a "geo" link, let the device handle it
			if ("geo".equals(scheme))
			{
				launchIntentForUri(Intent.ACTION_VIEW, UriBuilder.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
				return true;
			}
			// If this is a "market" link, maybe open it with the market app
			if ("market".equals(scheme))
			{
				launchIntentForUri(Intent.ACTION_VIEW, UriBuilder.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
				return true;
			}
			if ("vnd.youtube".equals(scheme))
			{
				launchIntentForUri(Intent.ACTION_VIEW, UriBuilder.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
				return true;
			}
			// Links are handled outside the webview (by opening them in an external browser)
			if (useExternalHandler)
			{
				String browserUrl = null;
				Uri browserUri = null;
				try
				{
					// Some URLs still load inside the webview even in external-handler mode.
					// Returning false lets it proceed.
					if (UriChecks.loadsInWebView(uri))
					{
						// Load this one inside the webview
						lastUrl = url;
						return false;
					}
					browserUri = UriBuilder.forBrowser(uri);
					browserUrl = browserUri.toString();
				}
				catch (Exception e)
				{
				}
				if (browserUrl != null)
				{
					// Try opening the URL in the browser
					try
					{
						try
						{
							UrlIntents.openInBrowser(view.getContext(), browserUrl);
						}
						catch (ActivityNotFoundException e)
						{
							Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
						}
						lastUrl = browserUrl;
						return true;
					}
					catch (Exception e)
					{
					}
				}
				if (UriChecks.loadsInWebView(uri))
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.formatForDisplay(UriChecks.displayText(uri))), Toast.LENGTH_SHORT).show();
				else if (browserUri != null)
				{
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayText(browserUri)), Toast.LENGTH_SHORT).show();
					lastUrl = browserUrl;
					return true;
				}
				else
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriChecks.displayText(uri)), Toast.LENGTH_SHORT).show();
				lastUrl = url;
				// The URL could not be opened; ensure that we don't load it
				return true;
			}
			// Let the webview load this internal URL itself
			if ("file:///android_asset/webkit/".equals(url))
			{
				return false;
			}
			// Android can report about:blank in place of a URL it refused to load. The last routed
			// URL is then re-evaluated: listed schemes go back through this method, and anything
			// else is reloaded in the webview. This always returns true, so about:blank itself is
			// never loaded here.
			if ("about:blank".equalsIgnoreCase(url))
			{
				// If this has been called with an about:blank url, it means that Android prevented the last
				// URL from loading. In order to try to correct this, we will check the last URL and try to
				// re-evaluate it as a different type of URI (for "tel" links and the like usually being prevented from loading)
				uri = Uri.parse(lastUrl);
				boolean nativeScheme = false;
				if (uri != null)
				{
					String lastScheme = uri.getScheme();
					// None of these schemes equals about, so the re-dispatch below cannot land
					// back in this about:blank branch.
					nativeScheme = "andromo".equals(lastScheme) || "tel".equals(lastScheme) || "mailto".equals(lastScheme)
							|| "geo".equals(lastScheme) || "market".equals(lastScheme) || "vnd.youtube".equals(lastScheme)
							|| "sms".equals(lastScheme) || "smsto".equals(lastScheme);
				}
				if (nativeScheme)
					handleUrlScheme(view, uri);
				else
					view.loadUrl(lastUrl);
				return true;
			}
			// We're not doing anything special with this URI; send it for processing inside the current webview
			lastUrl = url;
			return false;
		}
		
		/**
		 * lastUrl is recorded before the launch, so an about:blank that follows can be traced back
		 * to this URI. A resource id of 0 suppresses the toast. Any exception returns false.
		 */
		private boolean launchIntentForUri(String action, Uri uri, int failedMessageResId)
		{
			lastUrl = uri.toString();
			try
			{
				startActivity(new Intent(action, uri));
			}
			catch (Exception e)
			{
				if (failedMessageResId != 0)
					Toast.makeText(getApplicationContext(), failedMessageResId, Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}
		
		public void onPageFinished(WebView view, String url)
		{
			loading = false;
			if (refreshItem != null)
				android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
			CookieSyncManager.getInstance().sync();
			// Remove about:blank from history so the user isn't presented with a blank page
			if (url.equals("about:blank"))
				view.clearHistory();
		}

		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// Make sure we don't store about:blank URLs as currentUrl
			if (!url.equals("about:blank"))
				currentUrl = url;
			loading = true;
			startRefreshAnimation();
		}
		
		public void onReceivedError(WebView view, int errorCode, String description, String failedUrl)
		{
			showConnectionError(view, failedUrl);
		}
	
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
		{
			showConnectionError(view, request.getUrl().toString());
		}
		
		/**
		 * Destroys the WebView when its render process is gone and returns true so the application doesn't crash along with it.
		 */
		@TargetApi(Build.VERSION_CODES.O)
		public boolean onRenderProcessGone(WebView webView, RenderProcessGoneDetail detail)
		{
			// Once the render process is gone, the webView field is null. Code that uses it here
			// checks for null first. Returning true keeps the app process alive.
			if (Facebook69564.this.webView != null)
			{
				Facebook69564.this.webView.destroy();
				Facebook69564.this.webView = null;
			}
			return true;
		}

	    public WebResourceResponse shouldInterceptRequest(WebView view, String url)
		{
			return super.shouldInterceptRequest(view, url);
		}

		/**
		 * Newer platforms call this overload and older ones call the String overload. Both end in
		 * handleUrlScheme.
		 */
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
			// Let the other method handle it
        	return handleUrlScheme(view, request.getUrl());
        }
		
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL cancels the load.
			if (url == null || url.equals(""))
			{
				lastUrl = url;
				// If there is no URI, simply cancel the request
				return true;
			}
			Uri uri = Uri.parse(url);
			return handleUrlScheme(view, uri);
		}
	}
}

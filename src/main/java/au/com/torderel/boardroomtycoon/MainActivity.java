package au.com.torderel.boardroomtycoon;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.graphics.PixelFormat;
import android.view.View;
import android.view.Window;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;

public class MainActivity extends Activity {
	
	// vars that change throughout the apps execution
	private String				m_server 				= "https://game-server.example";
	private String				m_serverPathLanding 	= "/View/Pages/Landing/LandingV8.1.aspx";
	private String				m_serverPathReload 		= "/View/Pages/Reload/Reload.aspx";
	/**
	 * Device id returned to the page by the "uid" backchat; it is created once and kept in the
	 * default shared preferences.
	 */
	private String				m_uid 					= "";
	/**
	 * Returned by the "pushId" backchat; starts empty.
	 */
	private String				m_pushId 				= "";

	// server other constants
	private static final String m_serverDefault 		= "https://game-server.example";
	/**
	 * Log tag for every message this activity writes.
	 */
	private static final String m_debugPrefix 			= "gameclient";
	
	// state flags
	private boolean				m_stateNetworkConnected;
	/**
	 * draw() derives the screen from this flag and the two after it plus the network flag.
	 * onPageFinished sets page displayed, the pageShowComplete backchat sets first rendered, and
	 * m_runnableFirstRendered sets game running 500 ms later; reload() clears all three.
	 */
	private boolean				m_statePageDisplayed;
	private boolean				m_statePageFirstRendered;
	private boolean				m_stateGameRunning;
	/**
	 * Guarded by synchronized(this). It is set when reload() starts a fetch and cleared by
	 * reloadDone(), so reload requests made in between are dropped rather than queued.
	 */
	private boolean 			m_reloading;
	/**
	 * Recomputed at every page start; when true, the back key reloads the game instead of ending
	 * the process.
	 */
	private boolean 			m_externalWebsite;
	/**
	 * Set in onCreate and used as the dialog context for the SSL error prompt.
	 */
	public static MainActivity     m_this;
	
	// GUI
	private WebView 			m_webView;
	private VideoView			m_videoView;
	private RelativeLayout	m_layoutLoading;
	private RelativeLayout	m_layoutError;
	private TextView			m_textViewLoading;
	private TextView			m_textViewError;
	
	// sounds
	private MediaPlayer			m_mediaPlayerSound = new MediaPlayer ();

	// internal variables
	private enum LoadingReason
	{
		CopyingImages,
		InitialLoad,
		ServerVersion,
		ServerMaintenance,
		ClientError,
		NetworkReconnect,
		GenericReload,
		
		Count
	};
	/**
	 * Chooses the message shown above the loading animation; reload() clears the text whenever the
	 * reason changes.
	 */
	private LoadingReason 		m_loadingReason;
	/**
	 * Current frame of the ten-step dot animation, kept modulo 10.
	 */
	private int 				m_loadingStringIndex = 0;
	/**
	 * Maps each reason except Count to its loading text.
	 */
	private static final Map<LoadingReason, String> m_loadingStringMessages;
	static
	{
		Map<LoadingReason, String> aMap = new HashMap<LoadingReason, String>();
		aMap.put(LoadingReason.CopyingImages, 		"Expanding Images");
		aMap.put(LoadingReason.InitialLoad, 		"Loading");
		aMap.put(LoadingReason.ServerVersion, 		"Server Updated\n\nReloading");
		aMap.put(LoadingReason.ServerMaintenance, 	"The Server is Being Updated\n\nBe Back Soon");
		aMap.put(LoadingReason.ClientError, 		"Reloading");
		aMap.put(LoadingReason.NetworkReconnect, 	"Reloading");
		aMap.put(LoadingReason.GenericReload, 		"Reloading");
		
		m_loadingStringMessages = Collections.unmodifiableMap(aMap);
	}
	private static final Set<String> m_validRedirects;
	static
	{
		Set<String> aSet = new HashSet<String>();
		aSet.add ("https://game-server.example");
		aSet.add ("http://test-server.example");
		
		m_validRedirects = Collections.unmodifiableSet(aSet);
	}
	private int m_screenWidth = 0;
	private int m_screenHeight = 0;
	/**
	 * Names under assets/images. The start-up thread fills this before it registers the network
	 * receiver, and so before the first page load. The imageBundledUrl and imageBundledUrls
	 * commands answer only for names in this set.
	 */
	private Set<String>	m_assetImages;
	private Context 	m_context;
	
	/**
	 * Builds the screen and every view listener, so later methods can assume m_webView,
	 * m_videoView and the layouts are non-null. The first page load is left to the connectivity
	 * receiver, which is registered at the end of the start-up thread.
	 */
	@SuppressLint ({ "SetJavaScriptEnabled", "SdCardPath", "InlinedApi", "NewApi" })
	//Called when the activity is first started
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		m_this = this;
		// create the view layout
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().getAttributes().format= PixelFormat.RGBA_8888;
				
		// get uid
		m_context = getApplicationContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(m_context);
		m_uid = prefs.getString("uid", "{none}");
		m_server = prefs.getString("server", m_serverDefault);
		// First run only. Two random UUIDs give 64 hex digits once the four dashes in each are
		// removed (36 - 4 = 32 each); the result is lowercased, cut to 40 and committed so later
		// starts reuse it.
		if (m_uid.equals("{none}"))
		{
			m_uid = "";
			m_uid += UUID.randomUUID().toString();
			m_uid += UUID.randomUUID().toString();
			m_uid = m_uid.replace("-", "");
			m_uid = m_uid.toLowerCase();
			m_uid = m_uid.substring(0, 40);
			
			// save to disk
		    SharedPreferences.Editor editor = prefs.edit();
		    editor.putString("uid", m_uid);
		    editor.commit();
		}
		
		// initialize state
		m_stateNetworkConnected       = true; 
		m_statePageDisplayed          = false;
		m_statePageFirstRendered      = false;
		m_stateGameRunning            = false;
		m_externalWebsite			  = false;
		m_reloading = false;
		// Shown by the loading animation while the start-up thread copies images; that thread then
		// switches the reason to InitialLoad.
		m_loadingReason = LoadingReason.CopyingImages;
		
		// work out what to do when movie finishes
		m_videoView = findViewById (R.id.videoview);
		// When a video ends, hides it, puts the WebView back on top and tells the page through its
		// Backchat handler.
		m_videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer arg0)
			{
				m_videoView.setVisibility(View.GONE);
				m_webView.bringToFront();
				m_webView.loadUrl("javascript:window.application.Backchat().Message('videoStopped')");
			}
			
		});
		// Returning true marks a playback error as handled, so the default error dialog is not
		// shown and the completion listener is not called for it.
		m_videoView.setOnErrorListener(new MediaPlayer.OnErrorListener () {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return true;
			}			
		});

		// show the web page provided from server
		m_webView = findViewById(R.id.webview);
		m_webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		m_webView.setSoundEffectsEnabled(false);
		m_webView.bringToFront();
		// Software rendering is requested through reflection so the call also runs on API levels
		// without setLayerType; any failure keeps the default layer.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
		{
			try
			{
				Method method = View.class.getMethod("setLayerType", int.class, Paint.class);
				method.invoke(m_webView, View.LAYER_TYPE_SOFTWARE, null );
			}
			catch(Exception ex)
			{
				// do nothing
			}
		}
		// add java scripting interface so javascript can call into java
		m_webView.addJavascriptInterface(new JavaScriptHandler(this), "Android");
		
		// capture console messages
		m_webView.setWebChromeClient(new WebChromeClient(){
			// Sends page console output to the log with its source file and line; returning true
			// suppresses the default console handling.
			@Override 
			public boolean onConsoleMessage(ConsoleMessage cm)
			{
				Log.w(m_debugPrefix, cm.message() + " -- From line " + cm.lineNumber() + " of " + cm.sourceId() );
				return true;
			}
		});
		
		// capture page load events
		m_webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon)
			{
				// social network pages count as external; back key returns to the game
	            m_externalWebsite = false;
				m_externalWebsite |= url.startsWith("http://www.facebook.com");
				m_externalWebsite |= url.startsWith("https://www.facebook.com");
				m_externalWebsite |= url.startsWith("http://graph.facebook.com");
				m_externalWebsite |= url.startsWith("https://graph.facebook.com");
				m_externalWebsite |= url.startsWith("http://m.facebook.com");
				m_externalWebsite |= url.startsWith("https://m.facebook.com");
				m_externalWebsite |= url.startsWith("http://www.linkedin.com");
				m_externalWebsite |= url.startsWith("https://www.linkedin.com");
				m_externalWebsite |= url.startsWith("http://api.linkedin.com");
				m_externalWebsite |= url.startsWith("https://api.linkedin.com");
				m_externalWebsite |= url.startsWith("http://api.twitter.com");
				m_externalWebsite |= url.startsWith("https://api.twitter.com");
				
				// backchat at this point
				if (url.startsWith("backchat://"))
				{
					StringBuilder     name = new StringBuilder();
					StringBuilder     args = new StringBuilder();
					// Only URLs with a ':' after the scheme are dispatched; if the argument part
					// is not a JSON array, the error is printed and the command dropped.
					if (backchatParse(url, name, args))
					{
						try {
							backchat (name.toString(), new JSONArray(args.toString()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					view.stopLoading();
				}
				
				// handle reload
				if (url.startsWith(m_server+m_serverPathReload))
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							reload(LoadingReason.GenericReload, 0);
						}
					});
					view.stopLoading();
				}
			}

			@Override
			public void onPageFinished(WebView view, String url)
			{
				// reload() loads about:blank to clear the old page, so that page's finish must not
				// count as the new page being displayed.
				if (!url.startsWith("about:blank"))
				{
					Log.w(m_debugPrefix, "webView onPageFinished");
					// Only the first finish after a reload redraws; later finishes leave the state
					// alone.
					if (!m_statePageDisplayed)
					{
						m_statePageDisplayed = true;
						draw();
					}
				}
			}

			@Override
			public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
			{
				Log.w(m_debugPrefix, "webView onReceivedError - " + description);
			}
			
			@Override
			public void onReceivedSslError (WebView view, final SslErrorHandler handler, SslError error)
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(m_this);
			    builder.setMessage (R.string.notification_error_ssl_cert_invalid);
			    builder.setPositiveButton("continue", new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			            handler.cancel();
			        }
			    });
			    builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			            handler.cancel();
			        }
			    });
			    builder.create().show();
			}

			// Returns true in every case, so the WebView never navigates on its own. The branches
			// below are checked in order and each one either starts a reload, loads an allowed URL
			// explicitly, dispatches a backchat command, or hands the URL to another app. Because
			// maintenance and reload are tested first, the reload path is never loaded even though
			// it starts with m_server.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
				boolean bOverride = true;
				
				boolean bLoadInWebView = false;
				bLoadInWebView |= url.startsWith(m_server);
				bLoadInWebView |= url.startsWith("http://www.facebook.com");
				bLoadInWebView |= url.startsWith("https://www.facebook.com");
				bLoadInWebView |= url.startsWith("http://graph.facebook.com");
				bLoadInWebView |= url.startsWith("https://graph.facebook.com");
				bLoadInWebView |= url.startsWith("http://m.facebook.com");
				bLoadInWebView |= url.startsWith("https://m.facebook.com");
				bLoadInWebView |= url.startsWith("http://www.linkedin.com");
				bLoadInWebView |= url.startsWith("https://www.linkedin.com");
				bLoadInWebView |= url.startsWith("http://api.linkedin.com");
				bLoadInWebView |= url.startsWith("https://api.linkedin.com");
				bLoadInWebView |= url.startsWith("http://api.twitter.com");
				bLoadInWebView |= url.startsWith("https://api.twitter.com");
				
				boolean bReload = url.startsWith(m_server+m_serverPathReload);
				// The hosting provider's site-unavailable page means the server is down; it leads
				// to a ServerMaintenance reload after 30 s.
				boolean bMaintenance = url.startsWith("http://www.azurewebsites.net/SiteUnavailable.htm");
				
				// launch any external pages in an external browser
				Log.w(m_debugPrefix, "webView shouldOverrideUrlLoading - " + url);

				if (bMaintenance)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							reload(LoadingReason.ServerMaintenance, 30);
						}
					});

				}
				else if (bReload)
				{
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							reload(LoadingReason.GenericReload, 0);
						}
					});

				}
				else if (bLoadInWebView)
				{

					// Allowed URLs are loaded explicitly because returning true cancels the
					// original navigation.
					view.loadUrl(url);
				}
		        else if (url.startsWith("backchat://"))
		        {
		        	StringBuilder     name = new StringBuilder();
					StringBuilder     args = new StringBuilder();
					if (backchatParse(url, name, args))
					{
						try {
							backchat (name.toString(), new JSONArray(args.toString()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
		        }
				else
				{
					// launch into new browser
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					// Started from the view's context; unlike the browser backchat, no new-task
					// flag is added here.
					view.getContext().startActivity(intent);
				}
				
				return bOverride;
            }
		});
		
		// configure webview
		WebSettings webSettings = m_webView.getSettings();
		
		// performance 
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
		/* 
		 * LOAD_DEFAULT - Use cache,  if cached page is not expired
		 * LOAD_NO_CACHE - Do not use cache all content should be loaded from server
		 * LOAD_CACHE_ELSE_NETWORK - Load content from cache if cache is available or else load content from network
		 * LOAD_CACHE_ONLY - Do not load any content from network, get it from local cache if it is present
		 */
		
		// scripting
		webSettings.setJavaScriptEnabled(true);
		// Enables DOM storage and the database API through reflection, with the database files
		// under this package's data directory. A missing method is logged and the defaults are
		// kept.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR)
		{
			try
			{
				Method m1 = WebSettings.class.getMethod("setDomStorageEnabled", Boolean.TYPE);
				Method m2= WebSettings.class.getMethod("setDatabaseEnabled", Boolean.TYPE);
				Method m3 = WebSettings.class.getMethod("setDatabasePath", String.class);
				m1.invoke (webSettings, true);
				m2.invoke (webSettings, true);
				m3.invoke (webSettings, "/data/data/" + getPackageName() + "/databases/");				
			}
			catch (NoSuchMethodException nsme)
			{
				Log.e(m_debugPrefix, "Reflection fail", nsme);
			}
			catch (InvocationTargetException ite)
			{
				Log.e(m_debugPrefix, "Reflection fail", ite);
			}
			catch (IllegalAccessException iae)
			{
				Log.e(m_debugPrefix, "Reflection fail", iae);
			}
		}

		
		// GUI helpers
		m_layoutLoading = findViewById(R.id.layoutLoading);
		m_layoutError = findViewById(R.id.layoutError);
		m_textViewLoading = findViewById(R.id.textViewLoading);
		m_textViewError = findViewById(R.id.textViewError);
		
		//resize width & height depending on device
		Display display = getWindowManager().getDefaultDisplay();
		// getSize exists from API 13. Older devices, and a NoSuchMethodError, fall back to the
		// display's width and height getters.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
		{
			try
			{
				Point size = new Point();
				display.getSize(size);
				m_screenWidth = size.x;
				m_screenHeight = size.y;
			}
			catch(NoSuchMethodError nsme)
			{
				m_screenWidth = display.getWidth();
				m_screenHeight = display.getHeight();
			}
		}
		else
		{
			m_screenWidth = display.getWidth();
			m_screenHeight = display.getHeight();
		}
	    // Places both status texts below the top 65% of the screen. For example, a height of 1920
	    // gives 65 * 1920 / 100 = 1248 for both the top margin and the view height; multiplying
	    // before dividing keeps integer precision.
	    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(m_screenWidth, 65 * m_screenHeight / 100);
	    layoutParams.setMargins(0, 65 * m_screenHeight / 100, 0, 0);
	    m_textViewLoading.setLayoutParams(layoutParams);
	    m_textViewLoading.setGravity(Gravity.CENTER_HORIZONTAL);
	    
	    layoutParams = new RelativeLayout.LayoutParams(m_screenWidth, 65 * m_screenHeight / 100);
	    layoutParams.setMargins(0, 65 * m_screenHeight / 100, 0, 0);
	    m_textViewError.setLayoutParams(layoutParams);
	    m_textViewError.setGravity(Gravity.CENTER_HORIZONTAL);
	    
	    // final internal displays
	    draw();
	    
		// copy assets to a file accessed local storage (so we can use from javascript via file://
	    new Thread(new Runnable() {
	        // Runs off the UI thread, so it touches views only through runOnUiThread. The order
	        // matters: images are copied and m_assetImages set before InitialLoad is chosen and
	        // the receiver registered, so the first page load cannot start before the bundled
	        // images exist.
	        @Override
	        public void run() {
				// list the bundled images and copy them to storage
				try {
					// If the listing fails, the set is left empty, so no image is reported as
					// bundled.
					m_assetImages = new HashSet<String>(Arrays.asList(getResources().getAssets().list("images")));
				} catch (IOException e1) {
					m_assetImages = Collections.<String>emptySet();
				}
				copyAssetsToStorage(m_assetImages, "images");
				
				// initial reload load of web page content
				m_loadingReason = LoadingReason.InitialLoad;
				
				// receive network messages
				registerReceiver (mConnReceiver, new IntentFilter (ConnectivityManager.CONNECTIVITY_ACTION));
				
				// show the error screen if offline
				if (!isOnline())
				{
					// Only the offline case needs a redraw here; when online, the receiver's
					// reachable report drives the first reload.
					m_stateNetworkConnected = false;
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							draw();
						}
					});
				}
	        }
	    }).start();
	}
	
	@Override
	public void onDestroy()
	{
		// Always clean up your receivers!
		try
		{
			unregisterReceiver (mConnReceiver);
		}
		catch (IllegalArgumentException e)
		{
			// the start-up thread has not registered it yet
		}
		
		// continue as before
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
	}

	
	/**
	 * Back on a social network page reloads the game; anywhere else it ends the whole process
	 * rather than finishing the activity. Other keys keep the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) 
        {
    		if (m_externalWebsite)
    		{
	        	runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						reload(LoadingReason.GenericReload, 0);
					}
				});    			
    		}
    		else
    		{
                android.os.Process.killProcess(android.os.Process.myPid());
    		}
            return true;
        }
    	else
        {
        	// continue as before
        	return super.onKeyDown(keyCode, event);
        }
    }	
	
	/**
	 * Copies each named asset from assets/<subDir>/ into the same subfolder of internal files
	 * storage. Names already present are skipped, so later starts copy only new files. Any
	 * exception is printed and stops the remaining copies, because the outer catch sits outside
	 * the loop.
	 */
	private void copyAssetsToStorage(Set<String> fromAssets, String subDir)
	{
		try
		{
	  		File toLocal = m_context.getFilesDir();	  
	  		if (subDir != "")
	  		{
		  		subDir += "/";
		  		toLocal = new File(toLocal, subDir);
		  		toLocal.mkdir();
	  		}
	  		toLocal.setReadable(true, false);  // make the files accessible without access to our internal storage
		  	AssetManager assets = m_context.getAssets();
		  	// Set difference: for example, assets {a, b, c} with {a} already on disk copies only b
		  	// and c.
		  	Set<String> existingStorage = new HashSet<String>(Arrays.asList(toLocal.list()));
		  	Set<String> files = new HashSet<String>(fromAssets);
		  	files.removeAll(existingStorage);
		  	for (String file : files)
		  	{
		  		File dst = new File(toLocal, file);
		  		String src = subDir + file;
		  		if (!dst.exists())
		  		{
			  		InputStream in = assets.open(src);
			  		FileOutputStream out = new FileOutputStream(dst, false);
			  		// Copies in 8 KB chunks; read returns -1 at end of stream, which ends the
			  		// loop.
			  		byte[] buffer = new byte[8192];
			  		int read = 0;
			  		try
			  		{
				  		while ((read = in.read(buffer))>0)
				  		{
				  			out.write(buffer, 0, read);
				  		}
			  		}
			  		catch (IOException e)
			  		{
			  			// leave no part-copied file, or it would count as copied on the next start
			  			in.close();
			  			out.close();
			  			dst.delete();
			  			throw e;
			  		}
			  		in.close();
			  		out.flush();
			  		out.close();
			  		dst.setReadable(true, false);  // make the files accessible without access to our internal storage
		  		}
		  	}
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
    /**
     * True when an active network exists and is connected or connecting; false when there is no
     * active network.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting())
        {
            return true;
        }
        return false;
    }    

    /**
     * Handles connectivity broadcasts. A loss shows the error screen, and any reachable report
     * reloads with the current m_loadingReason. The first reachable report after registration is
     * what starts the InitialLoad fetch, and m_firstReachable singles out that report for
     * firstReachable().
     */
    private BroadcastReceiver mConnReceiver = new BroadcastReceiver() {
        private boolean m_firstReachable = true;
        
        @Override
        public void onReceive(Context context, Intent intent)
        {
            boolean noConnectivity =
                    intent.getBooleanExtra (ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (noConnectivity) {
            	Log.w (m_debugPrefix, "networkReachabilityDidChange - NotReachable");
            	m_stateNetworkConnected = false;
            	draw();
            }
            else {
            	Log.w (m_debugPrefix, "networkReachabilityDidChange - Reachable");

            	// special case
            	if (m_firstReachable)
            	{
            		m_firstReachable = false;
            		firstReachable();
            	}

            	m_stateNetworkConnected = true;
        		// If a reload is already in flight, m_reloading makes this call do nothing.
        		reload(m_loadingReason, 0);
            }
        }
        
    };
    
    public boolean backchatParse(String url, StringBuilder name, StringBuilder args)
    {
    	String pipe = url.replace("backchat://", "");
    	int offset = pipe.indexOf(":");
		boolean bSplit = offset != -1;
    	if (bSplit)
    	{
    		name.append(pipe.substring(0, offset));
    	}
    	if (bSplit)
    	{
    		args.append(pipe.substring(offset + 1, pipe.length()));
    	}
    	return bSplit;
    }
    
    /**
     * Dispatches a page command by name with JSON array arguments and returns its string result.
     * Commands with nothing to return, wrong argument counts and unknown names give an empty
     * string. The URL path in the WebView client discards the result. Commands that touch views
     * post their work to the UI thread.
     */
    public String backchat (String name, JSONArray args)
    {
    	String ret = "";
		Log.w (m_debugPrefix, "backchat [" + name + "]");
		if (name.equals("trace"))
        {
			if (args.length()==1)
			{
    			try {
					Log.w (m_debugPrefix, "js:" + args.getString(0));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				Log.w (m_debugPrefix, "js:trace - incorrect arguments");
			}
        }
		else if (name.equals("uid"))
		{
			if (args.length()==0)
			{
				ret = m_uid;
			}
			else
			{
				Log.w (m_debugPrefix, "js:uid - incorrect arguments");
			}
		}
		else if (name.equals("pushId"))
		{
			if (args.length()==0)
			{
				ret = m_pushId;
			}
			else
			{
				Log.w (m_debugPrefix, "js:pushId - incorrect arguments");
			}
		}
		else if (name.equals("browser"))
        {
			if (args.length()==1)
			{
    			try {
    				String url = args.getString (0);
       				// The new-task flag is needed because the activity is started from the
       				// application context rather than from this activity.
       				Intent intent = new Intent (Intent.ACTION_VIEW, Uri.parse(url));
       				intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
       				m_context.startActivity (intent);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else 
			{
				Log.w (m_debugPrefix, "js:browser - incorrect arguments");
			}
        }
		else if (name.equals("reload"))
        {
			Log.w (m_debugPrefix, "js:reload");
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					reload(LoadingReason.GenericReload, 0);
				}
			});
        }
		else if (name.equals("reloadNewVersion"))
        {
			Log.w (m_debugPrefix, "js:reloadNewVersion");
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// Clearing the cache, including disk files, before reloading stops cached
					// resources from being reused for the new server version.
					m_webView.clearCache(true);
					reload(LoadingReason.ServerVersion, 0);
				}
			});
        }
		else if (name.equals("reloadMaintenance"))
        {
			Log.w (m_debugPrefix, "reloadMaintenance");
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					m_webView.clearCache(true);
					reload(LoadingReason.ServerMaintenance, 30);
				}
			});
        }
		else if (name.equals("error"))
        {
			// The argument count only affects logging; a ClientError reload after 5 s is scheduled
			// in every case.
			if (args.length()==3)
			{
    			try {
					Log.w (m_debugPrefix, "js:error - " + args.getString(0) + args.getString(1) + args.getString(2));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else {
				Log.w (m_debugPrefix, "js:error - incorrect arguments");
			}
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					reload(LoadingReason.ClientError, 5);
				}
			});
        }
		else if (name.equals("pageShowComplete"))
        {
			if (args.length()==0)
			{
				Log.w(m_debugPrefix, "js:pageShowComplete");
				// Marks the first render once per reload; draw() then starts the 500 ms timer that
				// sets the game running.
				if (!m_statePageFirstRendered)
				{
					m_statePageFirstRendered = true;
					draw();
				}
			}
			else
			{
				Log.w (m_debugPrefix, "js:pageShowComplete - incorrect arguments");
			}
        }
		else if (name.equals("sound"))
		{
			if (args.length()==1)
			{
				// A wrong argument count is ignored silently. A missing or non-string argument
				// leaves an empty name, and sound() ignores empty names.
				String sound = "";
				try {
					sound = args.getString(0);
				} catch (JSONException e) {
				}
				sound (sound);
			}
		}
		else if (name.equals("imageBundledUrl"))
		{
			if (args.length()==1)
			{
				String image = "";
				try {
					image = args.getString(0);
				} catch (JSONException e) {
				}
				
				// only images bundled with the app
				if (m_assetImages.contains(image))
				{
					// Points at the copy made by copyAssetsToStorage under files/images; names
					// that are not bundled return an empty string.
					ret = "file://" + getFilesDir().getAbsolutePath() + "/images/" + image;
				}
			}
			else 
			{
				Log.w(m_debugPrefix,"imageBundledUrl - incorrect arguments");
			}
		}
		else if (name.equals("imageBundledUrls"))
		{
			StringBuilder json = new StringBuilder();
			json.append("[");
			for (int iImage=0; iImage<args.length(); iImage++) 
			{
				String image = "";
				try {
					image = args.getString(iImage);
				} catch (JSONException e) {
				}
				
				// only images bundled with the app
				if (m_assetImages.contains(image))
				{
					String bImageUrl = "file://" + getFilesDir().getAbsolutePath() + "/images/" + image;
					
					// separator only between entries already written
					if (json.length()>1)
					{
						json.append(", ");
					}
					json.append("{ \"i\":\"");
					json.append(image);
					json.append("\"");
					json.append(", \"bI\":\"");
					json.append(bImageUrl);
					json.append("\" }");
				}
			}
			json.append("]");
			ret = json.toString();
		}
		else if (name.equals("video"))
		{
			if (args.length()==1)
			{
				try {
					final String url = args.getString(0);
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							// Shows the VideoView above the page and plays the given URI; the
							// completion listener set in onCreate hides it again.
							m_videoView.setVisibility(View.VISIBLE);
							m_videoView.bringToFront();
							m_videoView.setVideoURI(Uri.parse(url));
							m_videoView.start();
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			else
			{
				Log.w (m_debugPrefix, "js:video - incorrect arguments");
			}
		}
		else if (name.equals("ratingPage"))
		{
			// Opens the store app page for this package, falling back to the web store page when
			// no app handles the market scheme.
			Uri uri = Uri.parse("market://details?id=" + m_context.getPackageName());
			Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
			try
			{
			    startActivity(goToMarket);
			}
			catch (ActivityNotFoundException e)
			{
				startActivity(new Intent(Intent.ACTION_VIEW,
			            Uri.parse("http://play.google.com/store/apps/details?id=" + m_context.getPackageName())));
			}

		}
		else 
		{
			Log.w(m_debugPrefix, "Unimplemented method '" + name + "'");
		}
    	return ret;
    }

	/**
	 * Starts at most one page fetch at a time: the test-and-set under synchronized(this) lets only
	 * the first caller through until reloadDone clears the flag. The request URL is m_server +
	 * landing path + '?clientOS=android&clientOSVersion=' + Build.VERSION.RELEASE. It changes
	 * views, so callers run it on the UI thread. delay is the number of seconds to wait before
	 * fetching.
	 */
	public void reload(LoadingReason loadingReason, int delay)
    {
		boolean bStart;
    	synchronized(this)
    	{
    		bStart = m_reloading == false;
    		if (bStart)
    		{
    			m_reloading = true;
    		}
    	}
    	if (bStart)
    	{
    		String url = m_server+m_serverPathLanding;
    		
    		url += "?";
    		
    		// client OS
    		url += "clientOS=android";

    		url += "&";

    		url += "clientOSVersion="+Build.VERSION.RELEASE;

    		if (m_loadingReason != loadingReason)
    		{
        		// new loading reason (reset animation frames)
    			m_loadingReason = loadingReason;
    			m_textViewLoading.setText("");
    		}
    		
    		// reset page state
    		m_statePageDisplayed = false;
    		m_statePageFirstRendered = false;
    		m_stateGameRunning = false;
    		draw();
    		m_webView.loadUrl("about:blank");
    		
    	    // reload
    		new PageLoader().execute(url, Integer.toString(delay));
    	}
    }
    
    /**
     * Fetches the landing page HTML off the UI thread; the params are the URL and the delay in
     * seconds, both as text. onPostExecute passes the final URL and the HTML to reloadDone on the
     * UI thread. Any failure yields an empty string, which reloadDone retries after 30 s.
     */
    class PageLoader extends AsyncTask<String, Void, String> {

    	/**
    	 * Last URL opened. It is updated at each redirect so reloadDone gets the address the HTML
    	 * came from.
    	 */
    	private URL m_url;
    	
		@Override
		protected String doInBackground(String... params) {
			String html = "";
			while (true)
			{
				try {
					
					int delay = Integer.parseInt(params[1]);
					if (delay>0)
					{
						try {
							// The delay is in seconds: for example, 30 sleeps 30 000 ms.
							Thread.sleep(delay * 1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					// connect to the landing page
					m_url = new URL(params[0]);
					Log.w(m_debugPrefix, "Loading to - " + m_url.toString());
		
					// perform redirects manually
					HttpURLConnection urlConnection = (HttpURLConnection)m_url.openConnection();
					// Redirects are followed by hand so each hop's URL is recorded in m_url.
					urlConnection.setInstanceFollowRedirects(false);
					urlConnection.setConnectTimeout(60000);
					urlConnection.connect();
					int numberOfRedirects = 0;
					// Follows 301, 302, 303, 307 and 308 through the Location header, giving each
					// hop a 60 s connect timeout. After 50 hops it stops following and reads
					// whatever the last response gives.
					while (Arrays.asList(HttpURLConnection.HTTP_MOVED_PERM, HttpURLConnection.HTTP_MOVED_TEMP, HttpURLConnection.HTTP_SEE_OTHER, 307, 308).contains(urlConnection.getResponseCode())) {
						String newLocation = urlConnection.getHeaderField("Location");
						urlConnection.disconnect();
						Log.w(m_debugPrefix, "Redirecting to - " + newLocation);
						m_url = new URL(newLocation);
						urlConnection = (HttpURLConnection) m_url.openConnection();
						urlConnection.setInstanceFollowRedirects(false);
						urlConnection.setConnectTimeout(60000);
						urlConnection.connect();
						numberOfRedirects++;
						if (numberOfRedirects == 50)
						{
							Log.w(m_debugPrefix, "Too many redirects");
							break;
						}
					}
		
					// download the file
					InputStream input = new BufferedInputStream(urlConnection.getInputStream());
					BufferedReader rd = new BufferedReader(new InputStreamReader(input));
					StringBuilder sb = new StringBuilder(4096 * 16);
					String line;
					// readLine drops line terminators, so the lines are joined without newlines.
					while( (line = rd.readLine()) != null)
					{
						sb.append(line);
					}
					input.close();
					urlConnection.disconnect();
					html = sb.toString();
					break;
		
				} catch (Exception e) {
					e.printStackTrace();
					html = "";
					break;
				}
			}
			return html;
		}

		@Override
		protected void onPostExecute(String html)
		{
			reloadDone(m_url, html);
			super.onPostExecute(html);
		}

    }
    
    /**
     * Runs on the UI thread after each fetch, and each branch clears m_reloading. Empty HTML
     * retries with the same reason, and the maintenance URL retries as ServerMaintenance, both
     * after 30 s. Clearing the flag first is what lets those reload() calls through.
     */
    public void reloadDone (URL url, String html)
    {
		Log.w(m_debugPrefix, "reloadDone");
		if(html.isEmpty())
		{
			synchronized(this)
	    	{
				m_reloading = false;
	    	}
			// error in reloading server
			reload(m_loadingReason, 30);
		}
		else if (url.toString().startsWith("http://www.azurewebsites.net/SiteUnavailable.htm"))
		{
			synchronized(this)
	    	{
				m_reloading = false;
	    	}
			// error in reloading server
			reload(LoadingReason.ServerMaintenance, 30);	
		}
		else
		{
			// validate web address server (redirects)
			String protocol = url.getProtocol();
			String authority = url.getAuthority();
			String redirectUrl = protocol + "://" + authority;
			// The final URL's protocol and authority form an origin. Only listed origins replace
			// m_server; HTML from any other origin is still loaded.
			if (m_validRedirects.contains(redirectUrl))
			{
				m_server = redirectUrl;
			}		

			// The final URL is used as the base, so relative links and scripts resolve against the
			// server that actually answered.
			m_webView.loadDataWithBaseURL(url.toString(), html, "text/html", "UTF-8", "");
			
			synchronized(this)
	    	{
				m_reloading = false;
			}
		}
    }
    
	/**
	 * Derives the screen from the four state flags and reschedules the timers. All three pending
	 * runnables are removed first, so only those the current state needs stay queued. The loading
	 * and first-rendered states overlap: once the page has rendered but the game is not yet
	 * running, the loading screen stays up while the 500 ms first-rendered timer runs, and after
	 * that the game-ready state shows the WebView. A page that is displayed but not yet first
	 * rendered arms a 30 s timeout that reloads.
	 */
	public void draw()
    {
		// The error state excludes the others because each of them needs the network flag to be
		// true.
		boolean bStateLoading = ((m_statePageDisplayed==false) || (m_stateGameRunning==false) || (m_statePageFirstRendered==false)) && (m_stateNetworkConnected==true);
		boolean bStateFirstRendered = (m_statePageDisplayed==true) && (m_statePageFirstRendered==true) && (m_stateGameRunning==false) && (m_stateNetworkConnected==true);
		boolean bStateGameReady = (m_statePageDisplayed) && m_statePageFirstRendered && (m_stateGameRunning==true) && (m_stateNetworkConnected==true);
		boolean bStateError = !m_stateNetworkConnected;
		
		// turn on/off
		m_handler.removeCallbacks(m_runnableLoading);
		m_handler.removeCallbacks(m_runnableFirstRendered);
		m_handler.removeCallbacks(m_runnableFirstRenderedTimeout);
		
		// Error message
		m_textViewError.setText("Network Disconnected\n\nPlease Reconnect");
		
		if (bStateError)
		{
			m_layoutError.setVisibility(View.VISIBLE);
			m_layoutLoading.setVisibility(View.INVISIBLE);
			m_webView.setVisibility(View.INVISIBLE);
			m_videoView.setVisibility(View.INVISIBLE);
		}
		if (bStateLoading)
		{
			m_layoutError.setVisibility(View.INVISIBLE);
			m_layoutLoading.setVisibility(View.VISIBLE);
			m_webView.setVisibility(View.INVISIBLE);
			m_videoView.setVisibility(View.INVISIBLE);
			// Starts the dot animation, which reposts itself every 100 ms until the next draw()
			// removes it.
			m_handler.postDelayed(m_runnableLoading, 500);
		}
		if (bStateFirstRendered)
		{
			m_handler.postDelayed(m_runnableFirstRendered, 500);
		}
		if (m_statePageDisplayed && !m_statePageFirstRendered)
		{
			m_handler.postDelayed(m_runnableFirstRenderedTimeout, 30000);
		}
		if (bStateGameReady)
		{
			m_textViewLoading.setText("");
			// Resetting the reason makes any later reload show "Reloading" rather than the initial
			// or maintenance text.
			m_loadingReason = LoadingReason.GenericReload;
			m_layoutError.setVisibility(View.INVISIBLE);
			m_layoutLoading.setVisibility(View.INVISIBLE);
			m_webView.setVisibility(View.VISIBLE);
			m_videoView.setVisibility(View.INVISIBLE);
		}
    	
    }

    
    /**
     * Created while the activity is constructed on the UI thread, so the runnables posted to it
     * run there.
     */
    Handler m_handler = new Handler();
    /**
     * Draws frame index mod 10 of the dot pattern under the current reason's message; at 100 ms
     * per frame, the dot sweeps across and back once per second.
     */
    Runnable m_runnableLoading = new Runnable()
    {
		@Override
		public void run()
		{
			String dots[] = 
			{
                ".     ",
                " .    ",
                "  .   ",
                "   .  ",
                "    . ",
                "     .",
                "    . ",
                "   .  ",
                "  .   ",
                " .    "};
			String msg = m_loadingStringMessages.get(m_loadingReason);
			m_textViewLoading.setText(msg + "\n\n" + dots[m_loadingStringIndex%dots.length]);
			m_loadingStringIndex = (m_loadingStringIndex+1)%dots.length;
			m_handler.postDelayed(m_runnableLoading, 100);
		}
    };
    /**
     * Fires 500 ms after the first render and marks the game running; the draw() that follows
     * shows the WebView.
     */
    Runnable m_runnableFirstRendered = new Runnable()
	{
    	@Override
    	public void run()
    	{
    		m_stateGameRunning = true;
    		draw();
    	}
	};
    /**
     * Fires when the page finished loading but did not report pageShowComplete within 30 s, and
     * reloads with the current reason.
     */
    Runnable m_runnableFirstRenderedTimeout = new Runnable()
	{
    	@Override
    	public void run()
    	{
    		runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					reload(m_loadingReason, 0);
				}
			});
    	}
	};
	
  	/**
  	 * Plays a named sound from assets/sounds through the shared player; unknown names do nothing.
  	 * The current sound is stopped and the player reset before the new data source is set, because
  	 * setDataSource needs an idle player. prepare() runs synchronously, and the prepared listener
  	 * starts playback. Every exception, including a missing asset, is swallowed.
  	 */
  	public void sound(String soundName)
  	{
  		// The table is rebuilt on every call; each key maps to the ogg file of the same name.
  		Map<String, String> audioMap = new HashMap<String, String>() 
  			{
				{
					put("alex", "sounds/alex.ogg");
					put("assetBuy_apartment", "sounds/assetBuy_apartment.ogg");
					put("assetBuy_biofuel", "sounds/assetBuy_biofuel.ogg");
					put("assetBuy_building", "sounds/assetBuy_building.ogg");
					put("assetBuy_businessPark", "sounds/assetBuy_businessPark.ogg");
					put("assetBuy_coal", "sounds/assetBuy_coal.ogg");
					put("assetBuy_gasPlatform", "sounds/assetBuy_gasPlatform.ogg");
					put("assetBuy_golfCourse", "sounds/assetBuy_golfCourse.ogg");
					put("assetBuy_house", "sounds/assetBuy_house.ogg");
					put("assetBuy_hydro", "sounds/assetBuy_hydro.ogg");
					put("assetBuy_internetBank", "sounds/assetBuy_internetBank.ogg");
					put("assetBuy_mine", "sounds/assetBuy_mine.ogg");
					put("assetBuy_nuclear", "sounds/assetBuy_nuclear.ogg");
					put("assetBuy_retailDev", "sounds/assetBuy_retailDev.ogg");
					put("assetBuy_route", "sounds/assetBuy_route.ogg");
					put("assetBuy_spaceHotel", "sounds/assetBuy_spaceHotel.ogg");
					put("assetBuy_spaceSolar", "sounds/assetBuy_spaceSolar.ogg");
					put("assetBuy_tesla", "sounds/assetBuy_tesla.ogg");
					put("assetBuy_themePark", "sounds/assetBuy_themePark.ogg");
					put("assetBuy_tidal", "sounds/assetBuy_tidal.ogg");
					put("assetBuy_tycoonIsland", "sounds/assetBuy_tycoonIsland.ogg");
					put("assetBuy_underwaterHotel", "sounds/assetBuy_underwaterHotel.ogg");
					put("assetBuy_waterPark", "sounds/assetBuy_waterPark.ogg");
					put("assetBuy_waterWheel", "sounds/assetBuy_waterWheel.ogg");
					put("assetBuy_wind", "sounds/assetBuy_wind.ogg");
					put("assetGenerator_artist", "sounds/assetGenerator_artist.ogg");
					put("assetGenerator_astronaut", "sounds/assetGenerator_astronaut.ogg");
					put("assetGenerator_blockbuster", "sounds/assetGenerator_blockbuster.ogg");
					put("assetGenerator_branch", "sounds/assetGenerator_branch.ogg");
					put("assetGenerator_channelRadio", "sounds/assetGenerator_channelRadio.ogg");
					put("assetGenerator_channelTV", "sounds/assetGenerator_channelTV.ogg");
					put("assetGenerator_designer", "sounds/assetGenerator_designer.ogg");
					put("assetGenerator_developer", "sounds/assetGenerator_developer.ogg");
					put("assetGenerator_diver", "sounds/assetGenerator_diver.ogg");
					put("assetGenerator_energyWorker", "sounds/assetGenerator_energyWorker.ogg");
					put("assetGenerator_jeweller", "sounds/assetGenerator_jeweller.ogg");
					put("assetGenerator_plane", "sounds/assetGenerator_plane.ogg");
					put("assetGenerator_scientist", "sounds/assetGenerator_scientist.ogg");
					put("assetGenerator_truck", "sounds/assetGenerator_truck.ogg");
					put("assetGenerator_typer", "sounds/assetGenerator_typer.ogg");
					put("assetGenerator_workshop", "sounds/assetGenerator_workshop.ogg");
					put("assetSell", "sounds/assetSell.ogg");
					put("assetUpgrade_adSpace", "sounds/assetUpgrade_adSpace.ogg");
					put("assetUpgrade_boiler", "sounds/assetUpgrade_boiler.ogg");
					put("assetUpgrade_brand", "sounds/assetUpgrade_brand.ogg");
					put("assetUpgrade_controlRoom1", "sounds/assetUpgrade_controlRoom1.ogg");
					put("assetUpgrade_controlRoom2", "sounds/assetUpgrade_controlRoom2.ogg");
					put("assetUpgrade_cpa", "sounds/assetUpgrade_cpa.ogg");
					put("assetUpgrade_hangar", "sounds/assetUpgrade_hangar.ogg");
					put("assetUpgrade_launch", "sounds/assetUpgrade_launch.ogg");
					put("assetUpgrade_materials", "sounds/assetUpgrade_materials.ogg");
					put("assetUpgrade_printingPress", "sounds/assetUpgrade_printingPress.ogg");
					put("assetUpgrade_quality", "sounds/assetUpgrade_quality.ogg");
					put("assetUpgrade_recordLabel", "sounds/assetUpgrade_recordLabel.ogg");
					put("assetUpgrade_refinery", "sounds/assetUpgrade_refinery.ogg");
					put("assetUpgrade_ship", "sounds/assetUpgrade_ship.ogg");
					put("assetUpgrade_spaceShuttle", "sounds/assetUpgrade_spaceShuttle.ogg");
					put("assetUpgrade_talent", "sounds/assetUpgrade_talent.ogg");
					put("assetUpgrade_ticketBooth", "sounds/assetUpgrade_ticketBooth.ogg");
					put("assetUpgrade_transformer", "sounds/assetUpgrade_transformer.ogg");
					put("assetUpgrade_transmission", "sounds/assetUpgrade_transmission.ogg");
					put("assetUpgrade_truck", "sounds/assetUpgrade_truck.ogg");
					put("assetUpgrade_website", "sounds/assetUpgrade_website.ogg");
					put("button", "sounds/button.ogg");
					put("generic_failure1", "sounds/generic_failure1.ogg");
					put("generic_failure2", "sounds/generic_failure2.ogg");
					put("generic_failure3", "sounds/generic_failure3.ogg");
					put("generic_success", "sounds/generic_success.ogg");
					put("headline_1", "sounds/headline_1.ogg");
					put("headline_2", "sounds/headline_2.ogg");
					put("headline_3", "sounds/headline_3.ogg");
					put("levelUp_1", "sounds/levelUp_1.ogg");
					put("levelUp_2", "sounds/levelUp_2.ogg");
					put("music_intro", "sounds/music_intro.ogg");
					put("music_tutorial", "sounds/music_tutorial.ogg");
					put("shareBuyback", "sounds/shareBuyback.ogg");
					put("staff_fire", "sounds/staff_fire.ogg");
					put("staff_hire", "sounds/staff_hire.ogg");
					put("takeover_successHammer", "sounds/takeover_successHammer.ogg");
				}
  			};
  		
  		
		if (audioMap.containsKey(soundName))
		{
			try
			{
				if (m_mediaPlayerSound.isPlaying())
				{
					m_mediaPlayerSound.stop();
				}
				m_mediaPlayerSound.reset();

				m_mediaPlayerSound.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener()
				{
					@Override public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
					{

					}
				});    	

				AssetFileDescriptor descriptor;
				descriptor = getAssets().openFd(audioMap.get(soundName));
				m_mediaPlayerSound.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// The descriptor gives an offset and length inside the app package, so only that
				// slice of the package is played.
				m_mediaPlayerSound.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
				m_mediaPlayerSound.setLooping(false);
				m_mediaPlayerSound.setVolume(1.0f, 1.0f); 
				m_mediaPlayerSound.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){
					public void onPrepared(MediaPlayer mp) {
						mp.start();
					}
				});
				m_mediaPlayerSound.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
					public void onCompletion(MediaPlayer m) {

					}
				});
				m_mediaPlayerSound.prepare();
			}

			catch (Exception e)
			{
			}            
		}
		else if (soundName.equals("trace"))
		{
		}
		
	}

    
	public void firstReachable()
	{
	}
  	
}

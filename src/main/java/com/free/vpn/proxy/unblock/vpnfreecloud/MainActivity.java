/*
 * Main screen of a VPN client. It drives sign-up or login, ad loading and the connect and
 * disconnect cycle. onCreate builds the ApiClient and the preference stores, fetches and caches
 * the ad settings, then starts sign-up when no username is stored and loadProfile otherwise.
 * Connection state is kept in the "connected" and "connecting" flags in the "MyPrefs" store. A
 * connect runs startConnecting, then requestVpnPermission, onActivityResult and applyVpnSettings,
 * and the VPN is launched on a worker thread. VpnStatus callbacks update the flags and refresh the
 * UI. The lifecycle methods register the state listener and bind OpenVPNService while the screen
 * is resumed, and the static wrappers let the listener classes reach private state.
 */
package com.free.vpn.proxy.unblock.vpnfreecloud;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.net.VpnService;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.text.format.Time;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.ui.ads.AdManager;
import app.ui.ads.ApiClient;
import app.ui.listeners.ActivityVpnConnection;
import app.ui.listeners.ConnectButtonClickListener;
import app.ui.listeners.DeferredStartRunnable;
import app.ui.listeners.FinishDialogClickListener;
import app.ui.listeners.IgnoreDialogClickListener;
import app.ui.listeners.ImportProfileTask;
import app.ui.listeners.InterstitialAdListener;
import app.ui.listeners.LoadBannerAdRunnable;
import app.ui.listeners.OpenStoreDialogClickListener;
import app.ui.listeners.ParseServerResponseRunnable;
import app.ui.listeners.ParseUserInfoRunnable;
import app.ui.listeners.RetryInterstitialRunnable;
import app.ui.listeners.RotatePortIndexRunnable;
import app.ui.listeners.SecondaryButtonListener;
import app.ui.listeners.ShareDialogClickListener;
import app.ui.listeners.ShowTunErrorRunnable;
import app.ui.listeners.UpdateStatusRunnable;
import app.ui.listeners.VpnProfile;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import vpn.engine.profile.core.ProfileStore;
import vpn.engine.profile.core.VpnLauncher;

import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class MainActivity extends Activity implements VpnStatus.StateListener 
{
	/**
	 * The int cast truncates toward zero; for example 3dp at density 1.5 is 4.5 pixels, which
	 * becomes 4.
	 */
	public static int dpToPx(float dp, Context context) {
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static final int DEFAULT_REQUEST_CODE = 231;
	  
	public static final String SHORTCUT_PROFILE_NAME_KEY = "vpn.openvpn.shortcutProfileName";
	  
	public static final String SHORTCUT_PROFILE_UUID_KEY = "vpn.openvpn.shortcutProfileUUID";
	  
	public static final String SHOW_NO_LOG_WINDOW_KEY = "vpn.openvpn.showNoLogWindow";
	/**
	 * Created in onCreate and set to null in onDestroy; fetchAdConfig, the sign-up and login tasks
	 * and applyVpnSettings all call it.
	 */
	public ApiClient apiClient;
	public Button connectVpnButton = null;
	/**
	 * A new connection object is made on every onResume; onPause and onDestroy unbind it and reset
	 * it to null.
	 */
	public ServiceConnection mConnection = null;
	public boolean needsRestart = false;
	
    public static final String PREFS_NAME = "MyPrefs";

    /**
     * The private "MyPrefs" store. It holds the connection flags, the cached ad ids and
     * probabilities and "PROXYPORT". requestVpnPermission and countAppOpen read the default
     * preference store instead.
     */
    public SharedPreferences prefs = null;
	public SharedPreferences defaultPrefs = null;
    
	public TextView bytesInText;
	public TextView bytesOutText;
	public TextView durationText;
	public TextView infoText;
	public TextView serverText;
	public TextView usernameText;
	public AdView adView;
	public OpenVPNService mService = null;
	
	/**
	 * Set to true only when an su command exits with 0, and never set back to false here;
	 * requestVpnPermission reads it to skip the chown step.
	 */
	public boolean rootGranted = false;

	/**
	 * Multiplies the RetryLoginRunnable delay; incrementRetry raises it.
	 */
	public int retryCount = 0;
	
	/**
	 * onLoadingDone hides the loading screen only while this is true.
	 */
	public boolean readyToShow = false;
	
	public boolean isLoading = true;
	public boolean tunError = false;
	/**
	 * When true, onAdClosed runs toggleVpn, so a connect held back behind an interstitial goes
	 * ahead once the ad closes; toggleVpn and the failure paths in showInterstitial clear it.
	 */
	public boolean adPending = false;
	public boolean firstInfoFetchDone = false;
	
	public static final int PROFILE_PICK_REQUEST = 92;
	public InterstitialAd launchAd;
	public InterstitialAd connectAd;
	public static final int VPN_PERMISSION_REQUEST = 70;
	public VpnProfile vpnProfile;
	public String username;
	public AdManager adHelper;
	public VpnProfile activeProfile;
	
	public boolean resumed;

	public int launchCount;

    /**
     * Percent chances passed to rollChance. They default to 100 and are replaced by stored values
     * in loadAdConfigFromPrefs or by the static setters.
     */
    public int resumeAdProb = 100;
    public int launchAdProb = 100;
    public int bannerProb = 100;
    public int connectAdProb = 100;    
    public boolean adsEnabled = true;
    public int shareProb = 5;
    public int rateProb = 5;
    public int pendingRetries = 0;
    
    public Random random = new Random();
    
	public String launchInterstitialId = "";
    
	public String connectInterstitialId = "";
	
	public String bannerId = "";
	
	public String appId = "";

	public String[] ports = {"443", "80", "45000", "4500", "5555", "8000"};

	/**
	 * These static accessors let the helper classes in app.ui.listeners read and write this
	 * activity's private state; setUsername returns the value it assigned.
	 */
	public static VpnProfile getVpnProfile(MainActivity mainActivity) {
		return mainActivity.vpnProfile;
	}

	public static void logVpnEvent(MainActivity mainActivity, String a, String b) {
		mainActivity.onVpnLog(a, b);
	}
	
	public static String setUsername(MainActivity mainActivity, String username) {
		return mainActivity.username = username;
	}

	private void onVpnLog(String msgId, String msg) 
	{
	}

	// Formats a duration in seconds as HH:MM:SS
	private String formatDuration(long seconds)
	{
		String result;
		// Whole minutes and up use the full split; for example 3725 gives 1 hour, 125 seconds
		// left, then 2 minutes and 5 seconds, so the result is "01:02:05". Hours are not capped,
		// so 360000 gives "100:00:00".
		if(seconds >= 60)
		{
			int hours = (int)(seconds / 3600);
			long rest = seconds % 3600;
			int minutes = (int)(rest / 60);
			int secs = (int)(rest % 60);
			result = (hours <= 9 ? "0" : "") + hours + ":" + (minutes <= 9 ? "0" : "") + minutes + ":" + (secs > 9 ? "" : "0") + secs;
		}
		else
		{
			result = "00:00:" + (seconds > 9 ? "" : "0") + seconds;
		}
		return result;
	}

	private void saveBoolean(String k, boolean v)
	{
		// commit writes synchronously and blocks the calling thread until the store is saved.
		SharedPreferences.Editor prefsEditor = prefs.edit();
	    prefsEditor.putBoolean(k, v);
	    prefsEditor.commit();
	}
	
	private void saveString(String k, String v)
	{
		SharedPreferences.Editor prefsEditor = prefs.edit();
	    prefsEditor.putString(k, v);
	    prefsEditor.commit();
	}
	
	private boolean rollChance(int prob) {
		// The draw is 1 to 100 inclusive and passes only when it is strictly below prob. With prob
		// 5, only draws 1 to 4 pass; a prob of 0 or 1 never passes.
		int rnd = random.nextInt(100) + 1;
		return rnd < prob;
	}

	public void retryAfterDelay(int attempts)
	{
		 // A Handler built without arguments binds to the calling thread's Looper, so this must be
		 // called from a thread that has one, such as the UI thread.
		 Handler handler = new Handler();
		    // The post delay is always one second; the attempts left go to the runnable.
		    handler.postDelayed(new RetryInterstitialRunnable(this, 
		    		
		    		attempts
		    		
		    		), 1000);
	}

	/**
	 * Keeps the launch off the UI thread; vpnProfile is read when the thread runs, after
	 * applyVpnSettings has filled it in.
	 */
	private class VpnStartThread extends Thread
	{
	@Override
	public void run()
	{
	    	new DeferredStartRunnable(new VpnLauncher(getVpnProfile(MainActivity.this)), getApplicationContext()).run();
	}
	}

	/**
	 * The argument is ignored; the action comes from the stored flags. Connected means stop;
	 * neither flag set means start; connecting alone changes nothing.
	 */
	private void toggleVpn(boolean currentState) {
		
		boolean connected = prefs.getBoolean("connected", false);
		if(connected)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
		    prefsEditor.putBoolean("connected", false);
		    prefsEditor.putBoolean("connecting", false);
		    prefsEditor.commit();
		    
			ProfileStore.stopVpn(this);
				
			// mService is null before binding completes and after onPause clears it, so in those
			// windows only the ProfileStore stop call runs.
			if (mService != null && mService.getManagement() != null)
		    	  mService.getManagement().stopVPN();
		}
		else
		{
			boolean connecting = prefs.getBoolean("connecting", false);
			boolean disconnected = !connected && !connecting;
			
			if(disconnected)
			{
					startConnecting();
			}
			else if(!connected)
			{
				// The value is read and discarded, so a tap during a connect attempt leaves the
				// state as it is.
				prefs.getBoolean("connecting", false);
			}

		}
		
		refreshUi();
		
		// Cleared after the toggle so that a later onAdClosed does not toggle a second time.
		adPending = false;
	}

	public void startConnecting()
	{
		// Re-reads both flags, so a call while already connecting or connected does nothing.
		boolean connecting = prefs.getBoolean("connecting", false);
		boolean connected = prefs.getBoolean("connected", false);
		
		boolean disconnected = !connected && !connecting;
		
		if(disconnected)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			// "connecting" is committed before the permission flow starts, so a second tap in the
			// meantime lands in toggleVpn's no-op branch.
			prefsEditor.putBoolean("connecting", true);
			prefsEditor.commit();
			
			// requestVpnPermission calls validate on this profile, so the "vpn" profile must
			// already be in the store; loadProfile imports the bundled asset when it is missing.
			activeProfile = ProfileStore.getInstance(getApplicationContext()).getProfile("vpn");		
			
			setVpnProfile(activeProfile);
		}
	}

	private void setVpnProfile(VpnProfile profile) {
		vpnProfile = profile;		
		startVpnFlow();
	}

	/**
	 * Returns false only when no activity handles the intent; any other exception from
	 * startActivity propagates to the caller.
	 */
	private boolean tryStartActivity(Intent intent) {
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			
			return false;
		}

		return true;
	}
	
	private  boolean isSystemApp(ApplicationInfo pInfo) {
	    return ((pInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
	}
	
	private void fetchAdConfig()
	{
		try
	    {
	    	// Runs a network call on the calling thread; onCreate calls this only after StrictMode
	    	// is set to permitAll.
	    	String adsString = apiClient.callApi(new String[]{"ads"});
	    	// Any failure, including a missing "status" key or a parse error, is swallowed, and
	    	// the fields keep their defaults.
	    	if(!adsString.isEmpty())
	    	{
	            final HashMap obj = (JSONObject) new JSONParser().parse(adsString);
	            final String status = (String) obj.get("status");
	            if (status.equals("OK")) 
	            {
	            	final HashMap info = (JSONObject) obj.get("info");
	            	
	            	launchInterstitialId = (String) info.get("launchIntId");
	            	connectInterstitialId = (String) info.get("connectIntId");
	            	bannerId = (String) info.get("bannerId");
	            	appId = (String) info.get("appId");
	            	
	            	// The ids are cached so that loadAdConfigFromPrefs can supply them on a later
	            	// launch when this fetch fails.
	            	final SharedPreferences.Editor edit = prefs.edit();
	                edit.putString("launchIntId", launchInterstitialId);
	                edit.putString("connectIntId", connectInterstitialId);
	                edit.putString("bannerId", bannerId);
	                edit.putString("appId", appId);
	                edit.commit();	          	    	   
	            }
	    	}
	    }
	    catch (final Exception ex)
	    {
	    		    	
	    }
	}
	
	private void loadAdConfigFromPrefs()
	{
    	try
    	{
    		// Each read uses the current field as its default, so a missing key keeps the value
    		// already in memory. A stored value of the wrong type throws, which skips every read
    		// after it.
    		connectAdProb = prefs.getInt("connectAdProb", connectAdProb);
			resumeAdProb = prefs.getInt("resumeAdProb", resumeAdProb);
			launchAdProb = prefs.getInt("launchAdProb", launchAdProb);    
			bannerProb = prefs.getInt("bannerProb", bannerProb);
			
			bannerId = prefs.getString("bannerId", bannerId);
			
					launchInterstitialId = prefs.getString("launchIntId",  launchInterstitialId);
					 connectInterstitialId = prefs.getString("connectIntId", connectInterstitialId);
					 appId = prefs.getString("appId", appId);

					shareProb = prefs.getInt("shareProb", shareProb);
					rateProb = prefs.getInt("rateProb", rateProb);
					
    	}
    	catch (Exception ex)
    	{
    		
    	}
	}

	private void startSignup() {
      	showLoadingScreen();
      	
      	// The result goes to ParseUserInfoRunnable; onPostExecute already runs on the UI thread,
      	// where runOnUiThread executes the runnable at once.
      	SignupTask st = new SignupTask();
      	st.execute();
      	
	}

	public class SignupTask extends AsyncTask<String, String, String> 
	{
		public final MainActivity activity = MainActivity.this;

        @Override
        public String doInBackground(String... params) 
        {
        
        	try
        	{
        		// Any exception yields an empty string, so the parser receives "" instead of an
        		// error.
        		return apiClient.callApi(new String[]{"signup"});
        	}
        	catch (Exception ex)
        	{
        		
        	}
        	return "";
        }

        @Override
        public void onPostExecute(final String result) {        	
        	
        	runOnUiThread(new ParseUserInfoRunnable(this, result));
        	
        }
    }

	private void loadProfile() {
		// The login runs in the background while the rest of this method continues on the UI
		// thread.
		LoginTask lt = new LoginTask();
     	lt.execute();
		
		maybeShowLaunchAd();
		
		// Both flags are reset on every profile load, so the screen always starts out disconnected
		// whatever was stored before.
		SharedPreferences.Editor prefsEditor = prefs.edit();

		prefsEditor.putBoolean("connecting", false);
		prefsEditor.putBoolean("connected", false);

		prefsEditor.commit();
 
		ProfileStore.getInstance(getApplicationContext());
		
		activeProfile = ProfileStore.getInstance(getApplicationContext()).getProfile("vpn");
	     
		// The import runs asynchronously through ImportProfileTask, so the connect button becomes
		// clickable before the profile may have been stored.
		if(activeProfile == null)
			 importConfig(Uri.parse("file:///android_asset/vpn.ovpn"));
		
		// The button and infoText are assigned only here, so getConnectButton and getInfoText
		// return null until loadProfile has run.
		connectVpnButton = (Button)findViewById(R.id.connectVpnButton);
		
		infoText = (TextView) findViewById(R.id.infoText);

		findViewById(R.id.shareLayout).setOnClickListener(new SecondaryButtonListener(this));
		
		connectVpnButton.setOnClickListener(new ConnectButtonClickListener(this));
	}
	
	public class LoginTask extends AsyncTask<String, String, String> 
	{
		public final MainActivity activity = MainActivity.this;

		@Override
        public String doInBackground(String... params) 
        {
        
			try
			{
				// Uses the stored username; an exception makes the task return "", which
				// ParseServerResponseRunnable then receives.
				String username = apiClient.getSetting("username");
				return apiClient.callApi(new String[]{"login", username});
			}
			catch (Exception ex)
			{
				
			}
        	return "";
        }

		  @Override
	        public void onPostExecute(final String result) 
		  {        	

			  runOnUiThread(new ParseServerResponseRunnable(this, result));
	        }
	    }
	
	public class RetryLoginRunnable implements Runnable
	{
		@Override
		public void run() {
		  
			try {
				// The backoff grows with retryCount, for example 3 retries wait 6000 ms; the sleep
				// blocks whichever thread runs this.
				Thread.sleep(retryCount * 2000);
			} catch (Exception e) {
				
			}
			LoginTask lt = new LoginTask();
			
	     	lt.execute();
		}
	}
	
	public static int getRetryCount(MainActivity mainActivity) {
		return mainActivity.retryCount;
	}

	public static int incrementRetry(MainActivity mainActivity) {
		// Post-increment returns the old count; for example 0 is returned while the field becomes
		// 1.
		return mainActivity.retryCount++;
	}

	public static TextView getInfoText(MainActivity mainActivity) {
		return mainActivity.infoText;
	}

	public static String getUsername(MainActivity mainActivity) {
		return mainActivity.username;
	}

	private void loadBannerAd()
	{
		runOnUiThread(new LoadBannerAdRunnable(this));
	}

	private void applyVpnSettings() {
        // The profile is reloaded from the store, and the server settings from ApiClient then
        // overwrite its credentials, server and transport.
        vpnProfile  = ProfileStore.getInstance(this).getProfile("vpn");
		
		try
		{
			// The username and group are joined with a single space, for example "user1 groupA";
			// the password is always empty.
			vpnProfile.mUsername = apiClient.getSetting("username") + " " + apiClient.getSetting("vpnGroup");
			vpnProfile.mPassword = "";
			
			vpnProfile.mServerName = apiClient.getSetting("serverIp");
			String protocol = apiClient.getSetting("protocol");
			
			// Mapping: "antidpi" gives proxy type 1 over TCP on 443, "antidpi-ssl" gives 2 over
			// TCP on 443, "antidpi-ssh" gives 3 over TCP on 22, and "udp500" gives 0 over UDP on
			// 500. Any other value falls back to type 1 over TCP on 443. A null protocol throws
			// and reaches the error dialog.
			if(protocol.equals("antidpi"))
			{
				vpnProfile.mProxyType = 1;
				vpnProfile.mUseUdp = false;
				vpnProfile.mServerPort = "443";
			}
			else if(protocol.equals("antidpi-ssl"))
			{
				vpnProfile.mProxyType = 2;
				vpnProfile.mUseUdp = false;
				vpnProfile.mServerPort = "443";			
			}
			else if(protocol.equals("antidpi-ssh"))
			{
				vpnProfile.mProxyType = 3;
				vpnProfile.mUseUdp = false;
				vpnProfile.mServerPort = "22";
			}
			else if(protocol.equals("udp500"))
			{
				vpnProfile.mProxyType = 0;
				vpnProfile.mUseUdp = true;
				vpnProfile.mServerPort = "500";
			}
			else
			{
				vpnProfile.mProxyType = 1;
				vpnProfile.mUseUdp = false;
				vpnProfile.mServerPort = "443";
			}
		}
		catch (Exception ex)
		{
			// After the dialog, execution continues, so the VPN thread still starts with whatever
			// settings were applied before the failure.
			showErrorDialog(ex.getMessage());
		}
		
		resetVpnState();
		
    	VpnStartThread startVpn = new VpnStartThread();
    	startVpn.start();

	}

    public void resetVpnState()
    {
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void exitApp()
    {
    	try
    	{
    		// finishAndRemoveTask exists from API 21 on, hence the runtime guard; @TargetApi only
    		// silences the lint check.
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
    			finishAndRemoveTask();
    		finish();
    		// System.exit ends the whole process, including any VPN state held in it.
    		System.exit(0);
    	}
    	catch (Exception ex)
    	{
    		
    	}
    }

    public  void showErrorDialog(String message) {
   	 
        try
        {
    	// Any exception from building or showing the dialog is swallowed, for example when the
    	// activity window is no longer valid.
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
    	builder.setTitle("VPN Cloud");   	
		    	
    	builder.setMessage(message);
    	   
    	builder.setPositiveButton(android.R.string.ok, new IgnoreDialogClickListener(this));
    	
    	builder.show();
        }
        catch (Exception ex)
        {
        	
        }
	}

	private void openStore()
	{
		// The market scheme is tried first; when no app handles it, the web page opens instead.
		// The fallback call is not guarded, so a missing browser throws ActivityNotFoundException.
		Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setData(Uri.parse("market://details?id=com.free.vpn.proxy.unblock.vpnfreecloud"));
	    if (!tryStartActivity(intent))
	    {
	      Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.free.vpn.proxy.unblock.vpnfreecloud");
	      intent = new Intent(Intent.ACTION_VIEW, uri);
	      startActivity(intent);
	    }
	}

	public void NewVersionClick(View view)
	{
		// Public with a View parameter, the signature a layout's android:onClick binding needs; it
		// opens the same listing as openStore.
		Intent intent = new Intent(Intent.ACTION_VIEW);
	    intent.setData(Uri.parse("market://details?id=com.free.vpn.proxy.unblock.vpnfreecloud"));
	    if (!tryStartActivity(intent))
	    {
	      Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.free.vpn.proxy.unblock.vpnfreecloud");
	      intent = new Intent(Intent.ACTION_VIEW, uri);
	      startActivity(intent);
	    }
	}
	  
	public void showShareDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle("Sharing is caring");
		
		builder.setIcon(R.mipmap.ic_launcher);
		
    	builder.setMessage("Share " + getString(R.string.app_name) + " with your friends. Thank you!");
    	   
    	// "Not now" sits in the positive slot and "Share" in the negative slot, so the listener
    	// attached to each button, not its slot, decides the action.
    	builder.setPositiveButton("Not now", new IgnoreDialogClickListener(this));
    	
    	builder.setNegativeButton("Share", new ShareDialogClickListener(this));
    	
    	builder.show();
	}
	
	public void showRateDialog()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle("Love using " + getString(R.string.app_name));
		
		builder.setIcon(R.mipmap.ic_launcher);
		
    	builder.setMessage("If you enjoy using " + getString(R.string.app_name) 
    			+ ", please take a moment to rate us with a 5-stars. Thank you!");
    	   
    	builder.setPositiveButton("Not now", new IgnoreDialogClickListener(this));
    	
    	builder.setNegativeButton("Rate it", new OpenStoreDialogClickListener(this));
    	
    	builder.show();
	}
	
	public void hideLoadingScreen()
	{
		// Unlike showLoadingScreen, this is not wrapped in a try, so a layout without
		// loadingScreen throws here.
		findViewById(R.id.loadingScreen).setVisibility(View.GONE);
	}
	
	public void showLoadingScreen()
	{
		try
		{
			findViewById(R.id.loadingScreen).setVisibility(View.VISIBLE);		
		}
		catch (Exception ex)
		{
			
		}
	}
	
	public void showConfigError(int msgID)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.config_error_found);
    	// msgID is a string resource id, as returned by VpnProfile.validate.
    	builder.setMessage(msgID);
    	   
    	builder.setPositiveButton(android.R.string.ok, new FinishDialogClickListener(this));
        
    	builder.show();
	}

	// Shows the interstitial if it is loaded and the configured interval has passed since the last one
	public boolean showInterstitial(int unused)
	{
		try
		{
			Time now = new Time();
			now.setToNow();
			int interval = 180;
			try
			{
				// "adInterval" is stored as a string of seconds; an unparsable value keeps 180.
				interval = Integer.parseInt(prefs.getString("adInterval", "180"));
			}
			catch (Exception ex)
			{
				
			}
			// The elapsed milliseconds since "interstitialLastShow" are converted to seconds. For
			// example, a last show at 1,000,000 ms and now at 1,200,000 ms gives 200 seconds,
			// which exceeds 180. A missing key defaults to 0, so the interval check passes.
			if(adHelper != null && adHelper.isLoaded() && TimeUnit.MILLISECONDS.toSeconds(now.toMillis(true)
					- prefs.getLong("interstitialLastShow", 0L)) > interval)
			{
				showLoadingScreen();
				try
				{
					// While paused the ad is not shown, and adPending is cleared so that
					// onAdClosed will not toggle the VPN later. The method still returns true.
					if(resumed)
						adHelper.show();
					else
					{
						adPending = false;
						hideLoadingScreen();
					}
				}
				catch (Exception ex)
				{
					adPending = false;
					onAdClosed();
				}
				return true;
			}
			return false;
		}
		catch (Exception ex)
		{
			adPending = false;
			onAdClosed();
			return false;
		}
	}

	public void onAdClosed()
	{
		try
		{
			hideLoadingScreen();
			if(adHelper != null)
				adHelper.reload();
			if(adPending)
				toggleVpn(true);
		}
		catch (Exception ex)
		{
			
		}
	}

	public void loadLaunchAd()
	{
		try
		{
			// A new ad object is built on each call; the unit id is whatever fetchAdConfig or the
			// cache produced, which stays empty if neither provided one.
			launchAd = new InterstitialAd(this);
			launchAd.setAdUnitId(launchInterstitialId);
			launchAd.setAdListener(new InterstitialAdListener(this));
			AdRequest adRequest = new AdRequest.Builder().build();
			launchAd.loadAd(adRequest);
		}
		catch (Exception ex)
		{
			
		}
	}

	public void maybeShowLaunchAd()
	{
		// The loading screen stays up only when the launch ad is attempted; otherwise it is hidden
		// at once.
		if(rollChance(launchAdProb))
		{
			showLoadingScreen();
			loadLaunchAd();
			// The loading screen stays up while the launch ad loads, checked once a second for up
			// to 15 more attempts.
			retryAfterDelay(15);
		}
		else
		{
			hideLoadingScreen();
		}
	}
	
	private boolean isVersionOlder(String current, String other) {
	    try {
	        // Compares dotted numeric versions, treating missing parts as 0. "1.2" against "1.2.1"
	        // returns true because 0 is below 1, and "1.10" against "1.9" returns false because 10
	        // is above 9. A non-numeric part returns false.
	        String[] currentTokens = current.split("\\.");
	        String[] otherTokens = other.split("\\.");
	        int length = Math.max(currentTokens.length, otherTokens.length);
	        for (int i = 0; i < length; i++) {
	            int currentTok = i < currentTokens.length ? Integer.parseInt(currentTokens[i]) : 0;
	            int otherTok = i < otherTokens.length ? Integer.parseInt(otherTokens[i]) : 0;
	            if (currentTok < otherTok)
	                return true;
	            if (currentTok > otherTok)
	                return false;
	        }
	        return false;
	    } catch (Exception ex) {
	        return false;
	    }
	}
	
	// Polls until the proxy port has been stored, then requests the VPN permission
	public class ProxyPortWaiter implements Runnable{

		@Override
		public void run() {
		  
			try {
				Thread.sleep(500);
			} catch (Exception e) {
				
			}
			// Reads "PROXYPORT" from the "MyPrefs" store, where -1 means not stored yet.
			int port = prefs.getInt("PROXYPORT", -1);
			if(port == -1)
			{
				 // Each check that fails starts a fresh thread for the next 500 ms wait, and the
				 // polling has no upper bound.
				 Thread thread = new Thread(new ProxyPortWaiter());

	       	  thread.start();
			}
			else
			{
				requestVpnPermission();
			}
		}
	}

	private void importConfig(Uri data)
	{
		ImportProfileTask pfTask = new ImportProfileTask(this);
		
		pfTask.execute(data);
	}
	
	private void runRootCommand(String command)
	{
		// Waits for su to finish, which blocks the caller. Only exit code 0 sets rootGranted; a
		// missing su binary raises IOException, which is printed, and rootGranted stays unchanged.
		ProcessBuilder builder = new ProcessBuilder("su", "-c", command);
        Process process = null;
		try {
			process = builder.start();
			 int exitValue = process.waitFor();

			 if (exitValue == 0) {
			        rootGranted = true;
			    }
		} catch (InterruptedException e) {
			
			e.printStackTrace();
		} catch (IOException e) {
			
			e.printStackTrace();
		} finally {
			// destroy also closes the process's streams
			if (process != null)
				process.destroy();
		}
	}
	
	public void requestVpnPermission()
	{
		// A validation error shows the config dialog and ends the flow there, leaving "connecting"
		// set.
		int error = vpnProfile.validate(this);
		
		if(error !=  R.string.no_error_found)
		{
			showConfigError(error);
		}
		else
		{
		Intent intent = VpnService.prepare(this);
		
		// This local store shadows the prefs field, so both flags below come from the default
		// preference store, not from "MyPrefs".
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
	    boolean useCM9Fix = prefs.getBoolean("useCM9Fix", false);
	    boolean loadTunModule = prefs.getBoolean("loadTunModule", false);
	    
	    if(loadTunModule)
	    {
	    	runRootCommand("insmod /system/lib/modules/tun.ko");
	    }
	    
	    // A successful insmod earlier in the same call already sets rootGranted, which then skips
	    // the chown.
	    if(useCM9Fix && !rootGranted)
	    {
	    	runRootCommand("chown system /dev/tun");
	    }
	 
		// Check if Intent is not null and start Activity
		if (intent != null) {
			VpnStatus.updateStateString("USER_VPN_PERMISSION", "",R.string.state_user_vpn_permission,
	                 VpnStatus.ConnectionStatus.LEVEL_WAITING_FOR_USER_INPUT);
			try {
				startActivityForResult(intent, VPN_PERMISSION_REQUEST);
			} catch (ActivityNotFoundException ane) {
				VpnStatus.logError(R.string.no_vpn_support_image);
				
				resetVpnState();
				finish();
				System.exit(0);
			}
		} else {
			// VpnService.prepare returns null when permission was already granted, so this call
			// sends both cases through the same RESULT_OK path to applyVpnSettings.
			onActivityResult(VPN_PERMISSION_REQUEST, Activity.RESULT_OK, null);
		}
		}
	}

	public void startVpnFlow()
	{
		requestVpnPermission();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
	    
		   // Result codes other than OK and CANCELED are ignored; a cancel ends the process.
		   if (requestCode == VPN_PERMISSION_REQUEST)
		   {
	            if (resultCode == Activity.RESULT_OK)
	            {
	            	applyVpnSettings();
	            } 
	            else if (resultCode == Activity.RESULT_CANCELED)
	            {
	                VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED", "", R.string.state_user_vpn_permission_cancelled,
	                        VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
	                
	                finish();
	                System.exit(0);
	                return;
	            }
	        }
	        else if (requestCode == PROFILE_PICK_REQUEST)
	        {
	           // Selects the profile whose UUID comes back in the result's
	           // "vpn.openvpn.profileUUID" extra.
	           ProfileStore.selectProfile(this, data.getStringExtra("vpn.openvpn.profileUUID"));
	        }
	}

	@Override
	public void updateState(final String state, final String logMessage, final int localizedResId,
			 final VpnStatus.ConnectionStatus level) {

		try
		 {
		// States that mean no connection clear the flags. LEVEL_CONNECTED sets "connected" and
		// "firstconnected". Every other level, such as an in-progress connect, leaves the flags
		// unchanged.
		if(level == VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED ||
		   level == VpnStatus.ConnectionStatus.UNKNOWN_LEVEL ||
		   level == VpnStatus.ConnectionStatus.LEVEL_AUTH_FAILED
		   )
		{
			// Flags are cleared when "connected" or "connecting" was set, so a drop during a
			// connect attempt lets the next tap connect again.
			if(prefs.getBoolean("connected", false) || prefs.getBoolean("connecting", false))
			{
				SharedPreferences.Editor prefsEditor = prefs.edit();
			    prefsEditor.putBoolean("connected", false);
			    prefsEditor.putBoolean("connecting", false);
			    prefsEditor.commit();
			}
		}
		else if(level == VpnStatus.ConnectionStatus.LEVEL_CONNECTED)
		{
		      SharedPreferences.Editor prefsEditor = prefs.edit();
		      prefsEditor.putBoolean("connected", true);
		      prefsEditor.putBoolean("firstconnected", true);
		      prefsEditor.putBoolean("connecting", false);
		      prefsEditor.commit();
		}
		
		// The UI work below goes through runOnUiThread, so views are touched only on the UI thread
		// whichever thread delivers the state. A null state or message throws, and the exception
		// is swallowed, which skips the remaining steps.
		if(state.contains("FATAL"))
		{
			 runOnUiThread(new RotatePortIndexRunnable(MainActivity.this));
		}
        
        refreshUi();
        
        if(logMessage.contains("Cannot open TUN"))
        {
        	tunError = true;
        	runOnUiThread(new ShowTunErrorRunnable(MainActivity.this));
        } 
			
		 }
		 catch (Exception ex)
		 {
		
		 }
	}

	public void refreshUi() 
	{
		runOnUiThread(new UpdateStatusRunnable(MainActivity.this));
	}

	public void onLoadingDone() 
	{
		try
		{
		// isLoading is cleared every time, even when the screen stays hidden because readyToShow
		// is false.
		isLoading = false;
		
		if(readyToShow)
		{
		     findViewById(R.id.loadingScreen).setVisibility(View.GONE);
		      refreshUi();
		}
		}
		catch (Exception ex)
		{
			
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		
		// Turns off HTTP keep-alive for HttpURLConnection connections in this process.
		System.setProperty("http.keepAlive", "false");

		try
		 {
		random = new Random();
		 }
		 catch (Exception ex)
		 {
		
		 }
		
		apiClient = new ApiClient(this);
		prefs = getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		try {
			// If reading the username fails, it becomes empty, so the sign-up path is taken below.
			username = apiClient.getSetting("username");
		} catch (Exception e) {
			username = "";
			showErrorDialog(e.getMessage());
		}
		
		// Allows network and disk access on the main thread, which the synchronous fetchAdConfig
		// call right after needs.
		StrictMode.ThreadPolicy policyRead = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policyRead);
		
		// Fetch runs first and the cache read second, so fresh values are kept and the cached ones
		// fill in only when the fetch failed.
		fetchAdConfig();
		loadAdConfigFromPrefs();
		
		// Needs appId, so it must come after the ad configuration has loaded.
		MobileAds.initialize(MainActivity.this, appId);
		adHelper = new AdManager(this);
		
		loadBannerAd();
		
		if(username.isEmpty())
			startSignup();
		else
		{
			loadProfile();
		}
		
		countAppOpen();
	}
	
	private int getViewTop(View v) {
	    // Adds up getTop along the parent chain until the parent is the root view; for example a
	    // top of 20 inside a parent at 100 whose parent is the root gives 120.
	    if(v.getParent() == v.getRootView())
	      return v.getTop();
	    else
	      return v.getTop() + getViewTop((View)v.getParent());
	  }
	
	public void shareApp()
	{
		Intent shareIntent = new Intent();
		String url = "https://play.google.com/store/apps/details?id=com.free.vpn.proxy.unblock.vpnfreecloud";

		 String sourceName = "Share VPN Cloud";
		  String link = "VPN Cloud unblocks websites and apps, secures your internet connection when using public wifi hotspots." + 				   "\nGet it for free on Android!\n\n" + url;
		  
		  shareIntent.setAction(Intent.ACTION_SEND);
		  shareIntent.setType("text/plain");
		  shareIntent.putExtra(Intent.EXTRA_SUBJECT, "VPN Cloud");
		  shareIntent.putExtra(Intent.EXTRA_TEXT, link);
		 
		  startActivity(Intent.createChooser(shareIntent, sourceName));
	}
	
	// Counts app launches in a cycle of five and asks for a rating once per cycle
	private void countAppOpen()
	{
		try
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			 // The stored count cycles through 0 to 4; when 4 is read, 0 is written back and the
			 // dialog shows, so it appears on every fifth launch. rateProb plays no part here.
			 int count = prefs.getInt("openCount", 0);
			 SharedPreferences.Editor prefsEditor = prefs.edit();
			 prefsEditor.putInt("openCount", (count + 1) % 5);
			 prefsEditor.commit();
			
			 if(count == 4)
			 {
				 showRateDialog();
			 }
		}
		catch (Exception ex)
		{
			
		}
	}

	@Override
	public void onBackPressed() {

		// AdManager can consume the back press, in which case the activity is not closed.
		if (adHelper != null && adHelper.handleBackPress()) {
	      return;
	    }

	    super.onBackPressed();
	}
	
	/**
	 * Static wrappers that let the listener classes call these private methods.
	 */
	public static void exitFromActivity(MainActivity ma)
	{
		ma.exitApp();
	}
	
	public static void openStoreFromStatic(MainActivity ma)
	{
		ma.openStore();
	}
 
  /**
   * These setters return the value they just stored.
   */
  public static boolean setAdsEnabled(MainActivity mainActivity, boolean b) {
	  mainActivity.adsEnabled = b;
	  return mainActivity.adsEnabled;
}

public static boolean areAdsEnabled(MainActivity mainActivity) {
	  return mainActivity.adsEnabled;
}

public static int setLaunchAdProb(MainActivity mainActivity, int i) {
	mainActivity.launchAdProb = i;
	return mainActivity.launchAdProb;
}

public static int setResumeAdProb(MainActivity mainActivity, int i) {
	mainActivity.resumeAdProb = i;
	return mainActivity.resumeAdProb;
}

public static int setConnectAdProb(MainActivity mainActivity, int i) {
	mainActivity.connectAdProb = i;
	return mainActivity.connectAdProb;
}

public static int setBannerProb(MainActivity mainActivity, int i) {
	mainActivity.bannerProb = i;
	return mainActivity.bannerProb;
}

public static void toggleVpnFromStatic(MainActivity ma, boolean b) {
	ma.toggleVpn(b);
}

public static boolean rollAdChance(MainActivity mainActivity, int i) {
	return mainActivity.rollChance(i);
}

public static int getLaunchAdProb(MainActivity mainActivity) {
	return mainActivity.launchAdProb;
}

public static int getResumeAdProb(MainActivity mainActivity) {
	return mainActivity.resumeAdProb;
}

public static int getConnectAdProb(MainActivity mainActivity) {
	return mainActivity.connectAdProb;
}

public static int getBannerProb(MainActivity mainActivity) {
	return mainActivity.bannerProb;
}

public static String getBannerId(MainActivity mainActivity) {
	return mainActivity.bannerId;
}

public static boolean isResumed(MainActivity mainActivity) {
	return mainActivity.resumed;
}

public static Button getConnectButton(MainActivity mainActivity) {
	return mainActivity.connectVpnButton;
}

public static void loadProfileFor(MainActivity mainActivity) {
	mainActivity.loadProfile();
}

public static int getShareProb(MainActivity mainActivity) {
	return mainActivity.shareProb;
}

public static int setShareProb(MainActivity mainActivity, int i) {
	mainActivity.shareProb = i;
	return mainActivity.shareProb;
}

public static int getRateProb(MainActivity mainActivity) {
	return mainActivity.rateProb;
}

public static int setRateProb(MainActivity mainActivity, int i) {
	mainActivity.rateProb = i;
	return mainActivity.rateProb;
}

  @Override
  public void onPause()
  {
    super.onPause();
    
    // While resumed is false, showInterstitial will not show an ad.
    resumed = false;
    
    if(adView != null)
    {
    	adView.pause();
    	adView.setEnabled(false);
    }
    
    try
    {
    	   VpnStatus.removeStateListener(this);
    }
    catch (Exception ex)
    {
    	
    }

    try
    {
           // Clearing mService after unbinding makes toggleVpn skip the management stop call until
           // the service is bound again.
           if (mConnection != null) {

               unbindService(mConnection);
               mConnection = null;
               mService = null;
           }
    }
    catch (Exception ex)
    {
    	
    }
    
    if(adHelper != null)
	  adHelper.pause();
  }
  
  @Override
  public void onStart()
  {
    super.onStart();
    
    if(adHelper != null)
		  adHelper.start();
  }
  
  @Override
  public void onStop()
  {
	  super.onStop();
	  
	  if(adHelper != null)
		  adHelper.stop();
	  
	  try
	  {
		  VpnStatus.removeStateListener(this);

          // onPause always runs before onStop and has already cleared mService, so after a normal
          // pause this branch is skipped.
          if (mService != null) {

              unbindService(mConnection);
          }
	  }
	  catch (Exception ex)
	  {
		  
	  }
  }
  
@Override
  public void onResume()
  {
    super.onResume();
    
    resumed = true;
  
    if(adView != null)
    {
    	adView.resume();
    	adView.setEnabled(true);
    }
    
    if(adHelper != null)
	  adHelper.resume();
    
    try
    {
        // A new connection is built on each resume because onPause discarded the previous one; the
        // state listener is registered before binding so that no update is missed.
        mConnection = new ActivityVpnConnection(this);

        VpnStatus.addStateListener(this);

        Intent i = new Intent(this, OpenVPNService.class);
   	   i.setAction("de.blinkt.openvpn.START_SERVICE");
   	   bindService(i, mConnection, BIND_AUTO_CREATE);
        
        refreshUi();
    }
    catch (Exception ex)
    {
    	
    }
  }

@Override
public void onDestroy() {
	super.onDestroy();
	
    if (adView != null) {
    	adView.destroy();
        adView = null;
    }

    try
    {
    	VpnStatus.removeStateListener(this);
    }
    catch (Exception ex)
    {
    	
    }

    try
    {
        if (mConnection != null) {

            unbindService(mConnection);
            mConnection = null;
            mService = null;
        }
    }
    catch (Exception ex)
    {
    	
    }
    
    if(adHelper != null)
    {
    	adHelper.destroy();
    	adHelper = null;
    }
    
    // Dropping the client here means a background task that finishes after destruction finds
    // apiClient null.
    apiClient = null;
}

}

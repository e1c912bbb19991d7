/*
 * Hosts the Qt application and connects it to Android services. onCreate stores a static instance
 * and starts push registration when Google Play services are present. It also reads the audio
 * output sample rate and buffer size, and sets up Facebook, AppsFlyer, MIDI and network bridge
 * discovery. Native code drives the rest through static methods. On the active state,
 * applicationState runs initialize once and then starts audio with the stored settings. The
 * customer and logging methods forward to analytics SDKs. The static methods that go through
 * instance() need onCreate to have run first.
 */
package com.quavorix.drc;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.notifications.NotificationsManager;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.localytics.android.Localytics;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.qtproject.qt5.android.bindings.QtActivity;

public class DRCActivity extends QtActivity
{
    /**
     * Created in onCreate and used by the static logPurchase and logEvent through instance().
     */
    public AppEventsLogger appEventsLogger;

    /**
     * Set by the first initialize call, so later active-state changes neither resend the device
     * token nor restart MIDI for this activity.
     */
    private boolean _initialized;
    private IMidiManager _midiManager;
	private IBridgeManager _bridgeManager;

    /**
     * Set at the start of each onCreate, so it refers to the most recently created activity and is
     * null before any onCreate.
     */
    private static DRCActivity _instance;

    private final static int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    /**
     * Kept static so the static applicationState can parse them. After onCreate neither is null,
     * because of the fallbacks below.
     */
    private static String _sampleRateString = null;
    private static String _bufferSizeString = null;

	/**
	 * ANDROID_ID read in onCreate. It goes to AppsFlyer immediately and to native code later
	 * through initialize.
	 */
	private static String _deviceToken;

    public static DRCActivity instance()
    {
        return _instance;
    }

    public DRCActivity()
    {
        Log.d("DRC", "Starting activity");
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Set before anything else, so any static method reached from a later step already finds
        // this activity.
        _instance = this;

        // Registration starts only when Play services report success. Otherwise checkPlayServices
        // has already shown a dialog or finished the activity.
        if(checkPlayServices()) {
            Intent intent = new Intent(this, DRCRegistrationIntentService.class);
            startService(intent);
        }

        // Get sample rate and buffer size for audio
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // getProperty returns the values as strings, or null when they are not reported, which
            // the fallbacks below cover.
            _sampleRateString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
            _bufferSizeString = audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        }

        // Fallback values
        if (_sampleRateString == null)
            _sampleRateString = "44100";
        if (_bufferSizeString == null)
            _bufferSizeString = "512";

        // The Facebook SDK is initialized before the logger is created at the newLogger call.
        FacebookSdk.sdkInitialize(getApplicationContext());

        NotificationsManager.presentCardFromNotification(this);

        Intent intent = getIntent();
        // "push" is the extra that DRCGcmListenerService puts on its own notification intent, so
        // opening that notification logs a push open here.
        Bundle pushBundle = intent.getBundleExtra("push");
        appEventsLogger = AppEventsLogger.newLogger(this);
        if (pushBundle != null)
            appEventsLogger.logPushNotificationOpen(pushBundle, intent.getAction());

		_deviceToken = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		
		AppsFlyerLib.getInstance().setGCMProjectNumber(this, "YOUR_GCM_SENDER_ID");
		AppsFlyerLib.getInstance().startTracking(this.getApplication(), "YOUR_APPSFLYER_DEV_KEY");
		AppsFlyerLib.getInstance().setAndroidIdData(_deviceToken);

        // The MIDI manager starts with reporting off; initialize turns it on.
        _midiManager = new IMidiManager(this);
		// Discovery of the "_drc._tcp." service type begins inside this constructor.
		_bridgeManager = new IBridgeManager(this, "_drc._tcp.");
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // Replaces the stored intent so that getIntent and the notifications call below see the
        // newest intent.
        setIntent(intent);
        NotificationsManager.presentCardFromNotification(this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Keep screen on
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Dim system bars
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Facebook stuff
        AppEventsLogger.activateApp(getApplicationContext(), "YOUR_FACEBOOK_APP_ID");

        // Re-added because onPause clears it. After a pause that has no stop, onStart does not run
        // again to restore it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Facebook stuff
        AppEventsLogger.deactivateApp(getApplicationContext(), "YOUR_FACEBOOK_APP_ID");

        // Cleared so the screen can turn off while the activity is paused.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

	/**
	 * Returns true only when availability is SUCCESS. A user-resolvable error shows the Play
	 * services dialog with request code 9000, and any other error finishes the activity. Both
	 * failure cases return false.
	 */
	private boolean checkPlayServices() {
		GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();

		int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (apiAvailability.isUserResolvableError(resultCode)) {
				apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("DRC", "This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}

	/**
	 * Runs its body once per activity. It sends the device token to native code, or "" when it is
	 * null, then turns MIDI reporting on. On the android.media.midi path this also registers the
	 * devices already connected.
	 */
	public void initialize() {
		if (!_initialized) {
			Log.d("DRC", "Initialising Android services");
			_initialized = true;
            deviceToken(_deviceToken == null ? "" : _deviceToken);
            if (_midiManager != null)
                _midiManager.setRunning(true);
		}
	}

	/**
	 * Each activation calls initialize, which does nothing after the first time, and calls
	 * startAudio again. With properties "48000" and "192" it calls startAudio(48000, 192). With
	 * the fallbacks it calls startAudio(44100, 512).
	 */
	public static void applicationState(int state) {
		// 4 is Qt::ApplicationActive
		if (state == 4) {
			instance().initialize();
            startAudio(Integer.parseInt(_sampleRateString), Integer.parseInt(_bufferSizeString));
		}
	}

    private static native void deviceToken(String token);

    private static native void startAudio(int samplerate, int buffersize);

	public static void setCustomerId(String customerId) {
		Localytics.setCustomerId(customerId);
	}

	public static void setCustomerFullName(String name) {
		Localytics.setCustomerFullName(name);
	}

	public static void setCustomerEmail(String email) {
		Localytics.setCustomerEmail(email);
	}
	
	/**
	 * Reports one purchase to three SDKs. AppsFlyer gets the price as revenue, with a fixed
	 * content type, a fixed content id and EUR. Facebook gets the price in EUR plus an event named
	 * after the item: item "Pack" gives "Purchased Pack". Needs onCreate to have run, for
	 * instance() and its logger.
	 */
	public static void logPurchase(String item, int price) {
        // Localytics
        Map<String, String> attributes = new HashMap<String, String>();
        attributes.put("Item name", item);
        Localytics.tagEvent("Item Purchased", attributes, price);

        // AppsFlyer
        Map<String, Object> eventValue = new HashMap<String, Object>();
        eventValue.put(AFInAppEventParameterName.REVENUE, price);
        eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, "category_a");
        eventValue.put(AFInAppEventParameterName.CONTENT_ID, "1234567");
        eventValue.put(AFInAppEventParameterName.CURRENCY, "EUR");
        AppsFlyerLib.getInstance().trackEvent(instance(), AFInAppEventType.PURCHASE, eventValue);

        // Facebook stuff
        instance().appEventsLogger.logPurchase(BigDecimal.valueOf(price), Currency.getInstance("EUR"));
        instance().appEventsLogger.logEvent("Purchased "+item);
	}

    /**
     * Needs onCreate to have created appEventsLogger on the current instance.
     */
    public static void logEvent(String event) {
        instance().appEventsLogger.logEvent(event);
    }

	public static void tagScreen(String screen) {
		Localytics.tagScreen(screen);
	}
}

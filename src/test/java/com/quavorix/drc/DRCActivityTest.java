/*
 * Robolectric tests of DRCActivity, driven through DRCStart.launch and its static calls. Results
 * are read back from Robolectric shadows (started services, NSD listeners, dialogs and window
 * flags), from the strings in NativeSide.calls(), and from the log through Logged.contains. The
 * analytics checks can only see what the Facebook and AppsFlyer SDKs write to the log, so @Before
 * turns on their debug logging.
 */
package com.quavorix.drc;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.nsd.NsdManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.quavorix.drc.host.DRCStart;
import com.quavorix.drc.host.NativeSide;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DRCActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void logWhatTheSdksReceive() {
        // Debug mode together with APP_EVENTS makes the Facebook SDK log each app event under
        // FacebookSDK.AppEvents, the tag that the purchase, event and push tests search.
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        AppsFlyerLib.getInstance().setDebugLog(true);
    }

    @Test
    public void launchStartsRegistrationAndCreatesManagers() {
        // Kept to show that the launch installs a new IMidiManager instance.
        IMidiManager before = IMidiManager.instance();
        DRCStart.launch(null);
        // getNextStartedService takes the oldest start request not yet taken, so this checks the
        // first service the launch started.
        assertEquals(DRCRegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertNotSame(before, IMidiManager.instance());
        // Exactly one listener is expected, so a second registration for this type would fail
        // here.
        assertEquals(1, shadowOf((NsdManager) app.getSystemService(Context.NSD_SERVICE)).getDiscoveryListeners("_drc._tcp.").size());
    }

    /**
     * Returns "48000" for the output sample rate and "192" for any other key, which differ from
     * the 44100 and 512 the other tests expect; the expected startAudio(48000, 192) therefore
     * shows that both values come from AudioManager.
     */
    @Implements(AudioManager.class)
    public static class ShadowReportingAudioManager extends ShadowAudioManager {
        @Implementation
        protected String getProperty(String key) {
            return AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE.equals(key) ? "48000" : "192";
        }
    }

    @Test
    @Config(shadows = ShadowReportingAudioManager.class)
    public void audioUsesWhatAudioManagerReports() {
        DRCStart.launch(null);
        DRCActivity.applicationState(4);
        // Index 1 is used because the device token call comes first, as
        // activationSendsTokenOnceAndStartsAudioEachTime shows.
        assertEquals("startAudio(48000, 192)", NativeSide.calls().get(1));
    }

    @Test
    public void launchWithoutPlayServicesShowsResolutionDialogOnly() {
        // The activity is built without DRCStart.launch, so Play services is absent: the
        // resolution dialog must show and no registration service may start.
        Robolectric.buildActivity(DRCActivity.class).create();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void activationSendsTokenOnceAndStartsAudioEachTime() {
        DRCStart.launch(null);
        DRCActivity.applicationState(2);
        assertTrue(NativeSide.calls().isEmpty());
        // State 2 gave nothing; the two state-4 calls must give the device token once, then one
        // audio start for each call.
        DRCActivity.applicationState(4);
        DRCActivity.applicationState(4);
        assertEquals(Arrays.asList("deviceToken(\"\")", "startAudio(44100, 512)", "startAudio(44100, 512)"), NativeSide.calls());
    }

    @Test
    public void foregroundKeepsScreenOnAndBackgroundLetsItGo() {
        ActivityController<DRCActivity> controller = DRCStart.launch(null);
        // getAttributes returns the window's own LayoutParams, so the check after pause on this
        // same object sees the flag that pause clears.
        WindowManager.LayoutParams window = controller.get().getWindow().getAttributes();
        assertNotEquals(0, window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertNotEquals(0, controller.get().getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LOW_PROFILE);
        assertTrue(Logged.contains("com.facebook.appevents.AppEventsLogger", "activateApp events"));
        controller.pause();
        assertEquals(0, window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertTrue(Logged.contains("com.facebook.appevents.AppEventsLogger", "deactivateApp events"));
    }

    @Test
    public void newIntentReplacesIntentAndPresentsItsCard() {
        ActivityController<DRCActivity> controller = DRCStart.launch(null);
        // The card key is what NotificationsManager.canPresentCard looks for. The activity must
        // adopt the new intent and present its card, which appears as an AlertDialog holding the
        // text.
        controller.newIntent(new Intent().putExtra("fb_push_card", "Two for one"));
        assertEquals("Two for one", controller.get().getIntent().getStringExtra("fb_push_card"));
        assertEquals("Two for one", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void customerAndScreenReachLocalytics() {
        // These calls are static and made without a launch; each value must reach Localytics,
        // which logs what it receives.
        DRCActivity.setCustomerId("c-17");
        DRCActivity.setCustomerFullName("Ada Lovelace");
        DRCActivity.setCustomerEmail("ada@example.com");
        DRCActivity.tagScreen("Mixer");
        for (String call : new String[] {"setCustomerId c-17", "setCustomerFullName Ada Lovelace", "setCustomerEmail ada@example.com", "tagScreen Mixer"})
            assertTrue(call, Logged.contains("Localytics", call));
    }

    @Test
    public void purchaseReachesLocalyticsAppsFlyerAndFacebook() throws InterruptedException {
        DRCStart.launch(null);
        DRCActivity.logPurchase("Pack", 5);
        // Expects the event name, the attribute map as Map.toString prints it, and 5 as the
        // customer value increase.
        assertTrue(Logged.contains("Localytics", "tagEvent Item Purchased {Item name=Pack} 5"));
        assertTrue(Logged.contains("FacebookSDK.AppEvents", "\"_eventName\":\"fb_mobile_purchase\""));
        assertTrue(Logged.contains("FacebookSDK.AppEvents", "\"_valueToSum\":5,\"fb_currency\":\"EUR\""));
        assertTrue(Logged.contains("FacebookSDK.AppEvents", "\"_eventName\":\"Purchased Pack\""));
        // AppsFlyer sends from its own thread
        for (int i = 0; i < 200 && !Logged.contains("AppsFlyer_4.8.13", "\"eventName\":\"af_purchase\""); ++i)
            Thread.sleep(100);
        // The loop above waits at most 200 × 100 ms. eventValue is JSON kept as a string inside
        // the logged JSON, so its quotes are escaped twice.
        assertTrue(Logged.contains("AppsFlyer_4.8.13", "\"eventValue\":\"{\\\"af_currency\\\":\\\"EUR\\\",\\\"af_revenue\\\":5,"
                + "\\\"af_content_id\\\":\\\"1234567\\\",\\\"af_content_type\\\":\\\"category_a\\\"}\""));
    }

    @Test
    public void eventReachesFacebook() {
        DRCStart.launch(null);
        DRCActivity.logEvent("Level done");
        assertTrue(Logged.contains("FacebookSDK.AppEvents", "\"_eventName\":\"Level done\""));
    }

    @Test
    public void pushOpenIsLoggedOnlyForPushIntents() {
        DRCStart.launch(null);
        // The first launch has no intent and must log no push open; the second carries a "push"
        // bundle with a Facebook payload and must log one.
        assertFalse(Logged.contains("FacebookSDK.AppEvents", "fb_mobile_push_opened"));
        Bundle push = new Bundle();
        push.putString("fb_push_payload", "{\"campaign\":\"spring\"}");
        DRCStart.launch(new Intent(Intent.ACTION_VIEW).putExtra("push", push));
        assertTrue(Logged.contains("FacebookSDK.AppEvents", "\"_eventName\":\"fb_mobile_push_opened\""));
    }
}

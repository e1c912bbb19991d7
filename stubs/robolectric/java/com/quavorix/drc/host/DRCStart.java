package com.quavorix.drc.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.quavorix.drc.DRCActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The start (README): does the hosts' part and no more. Android starts DRCActivity (create,
 * start, resume) on a device with Google Play services installed; then the Qt app, once active,
 * calls applicationState(4). NativeSide prints the native calls this causes.
 */
@RunWith(RobolectricTestRunner.class)
public class DRCStart {
    @Test
    public void start() {
        launch(null);
        DRCActivity.applicationState(4);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Android's part: starts DRCActivity with the given intent (null for a plain launch). */
    public static ActivityController<DRCActivity> launch(Intent intent) {
        installPlayServices();
        return Robolectric.buildActivity(DRCActivity.class, intent).create().start().resume();
    }

    /**
     * Installs only a package record for Play services, with no version and no services behind it,
     * unlike a device where the installed app answers calls.
     */
    public static void installPlayServices() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        playServices.applicationInfo = new ApplicationInfo();
        playServices.applicationInfo.packageName = playServices.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
    }
}

package com.lanredex.container;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.androeed.installer_com.fivebn.ll2.f2p.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String TARGET = "com.example.samplepuzzle";

    // Job 1
    @Test
    public void screenShowsTheBundledApp() {
        MainActivity activity = start();
        assertEquals("Sample Puzzle", activity.views.targetAppName.getText().toString());
        assertEquals("1.2.0 · 50.0 MB", activity.views.targetAppAdditionalInfo.getText().toString());
        assertEquals("Install", activity.views.installAppText.getText().toString());
        assertEquals("not granted", activity.views.sdPermissionsStatus.getText().toString());
        assertFalse(activity.views.sdCardPermissionsCheckbox.isChecked());
        assertTrue(activity.views.remainingCapacity.getText().toString().matches("\\d+(\\.\\d)? [kMGTPE]?B"));
        assertTrue(activity.views.remainingCapacityCheckbox.isChecked());
        assertNotNull(activity.views.appIcon.getDrawable());
        assertNotNull(activity.views.websiteImage.getDrawable());
        assertTrue(shadowOf(activity.views.helpTextWeb).getLastLoadData().data.contains("<h3>How to install</h3>"));
    }

    // Job 2
    @Test
    public void labelFollowsTheInstalledVersionOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        installTarget(100);
        controller.pause().resume();
        assertEquals("Update", activity.views.installAppText.getText().toString());
        assertEquals(1, activity.mode);
        installTarget(130);
        controller.pause().resume();
        assertEquals("Install", activity.views.installAppText.getText().toString());
        assertEquals(0, activity.mode);
    }

    // Job 8
    @Test
    public void websiteIconOpensTheWebsite() {
        MainActivity activity = start();
        activity.views.websiteImage.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.website_url)), intent.getData());
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void installTarget(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = TARGET;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = TARGET;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}

/*
 * Robolectric tests that drive MainActivity as a user would. They fake the storage permission, the
 * right to install packages and installed versions of the target through shadows. They then click
 * the views held in MainViews and check labels, dialogs, started intents and copied files. The
 * storage permission is asked with request code 1, the install-unknown-apps screen opens with code
 * 3, and the installer intent uses code 2. The helpers at the end set up these fakes, press dialog
 * buttons, wait for the worker by watching the install row become enabled again, and compare each
 * copy byte for byte with its asset.
 */
package com.lanredex.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;

import com.androeed.installer_com.fivebn.ll2.f2p.R;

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
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowArscAssetInputStream;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The target package named in the bundled resources; the copy paths and the fake installed
     * packages use it.
     */
    private static final String TARGET = "com.example.samplepuzzle";
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    // Robolectric keeps this flag from one test to the next: start each one without the right.
    @Before
    public void noRightToInstall() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
    }

    @Test
    public void screenShowsTheBundledApp() {
        MainActivity activity = start();
        assertEquals("Sample Puzzle", activity.views.targetAppName.getText().toString());
        assertEquals("1.2.0 · 50.0 MB", activity.views.targetAppAdditionalInfo.getText().toString());
        assertEquals("Install", activity.views.installAppText.getText().toString());
        assertEquals("not granted", activity.views.sdPermissionsStatus.getText().toString());
        assertFalse(activity.views.sdCardPermissionsCheckbox.isChecked());
        // Free space depends on the machine running the test, so only the format is checked: a
        // number with at most one decimal and an optional unit prefix, such as "12.3 GB" or "512
        // B".
        assertTrue(activity.views.remainingCapacity.getText().toString().matches("\\d+(\\.\\d)? [kMGTPE]?B"));
        // Checked means there is room for the copy; the no-space test fakes a full device by
        // unchecking it.
        assertTrue(activity.views.remainingCapacityCheckbox.isChecked());
        assertNotNull(activity.views.appIcon.getDrawable());
        assertNotNull(activity.views.websiteImage.getDrawable());
        // The help text is loaded into the WebView as data, so the shadow's last loaded data holds
        // the HTML.
        assertTrue(shadowOf(activity.views.helpTextWeb).getLastLoadData().data.contains("<h3>How to install</h3>"));
    }

    @Test
    public void labelFollowsTheInstalledVersionOnResume() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // A lower installed version code (100) turns the label to Update and sets mode to 1; a
        // higher one (130) turns it back to Install and sets mode to 0.
        installTarget(100);
        // Installing the package only changes the fake package manager, so the label is expected
        // to change only after a pause and resume.
        controller.pause().resume();
        assertEquals("Update", activity.views.installAppText.getText().toString());
        assertEquals(1, activity.mode);
        installTarget(130);
        controller.pause().resume();
        assertEquals("Install", activity.views.installAppText.getText().toString());
        assertEquals(0, activity.mode);
    }

    @Test
    public void websiteIconOpensTheWebsite() {
        MainActivity activity = start();
        activity.views.websiteImage.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(activity.getString(R.string.website_url)), intent.getData());
    }

    @Test
    public void touchingTheStorageCheckboxRequestsThePermission() {
        MainActivity activity = start();
        // A bare ACTION_DOWN at (0, 0) is enough to trigger the permission request, and the
        // checkbox stays unchecked afterwards.
        activity.views.sdCardPermissionsCheckbox.dispatchTouchEvent(
                MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Code 1 is also the code that the denial and grant tests pass back to
        // onRequestPermissionsResult.
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{STORAGE}, request.requestedPermissions);
        assertFalse(activity.views.sdCardPermissionsCheckbox.isChecked());
    }

    @Test
    public void denialWithRationaleOffersToAskAgain() {
        MainActivity activity = start();
        // With a rationale allowed, a denial shows the dialog whose button asks again
        // (PermissionDialogListener action 0).
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // The denial itself requests nothing; only pressing the dialog's button does.
        assertNull(shadowOf(activity).getLastRequestedPermission());
        clickPositive(activity, R.string.permission_not_granted_message);
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
    }

    @Test
    public void denialWithoutRationaleOpensTheAppDetails() {
        MainActivity activity = start();
        // Tapping Install first, without the permission, leaves an install waiting on the answer.
        activity.views.installAppLayout.performClick();
        activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        // After a denial pendingInstall is 0, so a later grant will not start the copy.
        assertEquals(0, activity.pendingInstall);
        // Without a rationale, the dialog's button opens the app details in Settings (action 1).
        clickPositive(activity, R.string.permission_disabled_message);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, intent.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), intent.getData());
    }

    @Test
    public void grantResumesThePendingInstall() {
        MainActivity activity = start();
        activity.views.installAppLayout.performClick();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // The permission is granted on the application shadow as well as in the results array, so
        // a permission check made after the callback also passes.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(1, new String[]{STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("granted", activity.views.sdPermissionsStatus.getText().toString());
        // The waiting install moves to its next check. The right to install was reset in the
        // @Before method, so the manage-installation dialog is expected.
        assertDialog(activity, R.string.manage_package_installation_message);
    }

    @Test
    public void withoutFreeSpaceInstallShowsTheNeedSpaceDialog() {
        grantStorage();
        allowInstalls();
        MainActivity activity = start();
        // Unchecking this box is how the test makes the space check fail.
        activity.views.remainingCapacityCheckbox.setChecked(false);
        activity.views.installAppLayout.performClick();
        assertDialog(activity, R.string.need_space_on_device_message);
        assertTrue(activity.views.installAppLayout.isEnabled());
        // When a check fails, nothing is copied, the work directory is never created and the row
        // stays enabled.
        assertFalse(activity.getWorkDir().exists());
    }

    @Test
    public void withoutTheRightToInstallSettingsOpensWithRequestCode3() {
        // The storage permission is granted but the right to install is not, so the
        // manage-installation dialog appears.
        grantStorage();
        MainActivity activity = start();
        activity.views.installAppLayout.performClick();
        clickPositive(activity, R.string.manage_package_installation_message);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3, started.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.intent.getAction());
        assertEquals(Uri.parse("package:" + activity.getPackageName()), started.intent.getData());
        assertFalse(activity.getWorkDir().exists());
    }

    @Test
    public void installCopiesDataObbAndApkThenHandsTheApkToTheInstaller() throws IOException {
        grantStorage();
        allowInstalls();
        MainActivity activity = start();
        ShadowActivity.IntentForResult started = install(activity);

        File storage = Environment.getExternalStorageDirectory();
        // Each asset under external_data/ is copied into Android/data/<target>, keeping its
        // relative path and subfolders, so data/level1.bin lands in a data folder.
        assertCopied(activity, "external_data/data/level1.bin", new File(storage, "Android/data/" + TARGET + "/data/level1.bin"));
        assertCopied(activity, "external_data/config.bin", new File(storage, "Android/data/" + TARGET + "/config.bin"));
        // OBB assets go to Android/obb/<target>, using the same mapping.
        assertCopied(activity, "obb/main.120.com.example.samplepuzzle.obb",
                new File(storage, "Android/obb/" + TARGET + "/main.120.com.example.samplepuzzle.obb"));
        // Without a mod chosen, install.apk is the file copied into the work directory.
        assertCopied(activity, "install.apk", workApk(activity));

        // The last progress update leaves the label at the full percentage.
        assertEquals("Install 100%", activity.views.installAppText.getText().toString());
        assertEquals(2, started.requestCode);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, started.intent.getAction());
        assertEquals("content", started.intent.getData().getScheme());
        // The installer gets a content URI from FileProviderCompat; opening it through the
        // resolver must give back the APK's bytes.
        try (InputStream served = activity.getContentResolver().openInputStream(started.intent.getData())) {
            assertArrayEquals(asset(activity, "install.apk"), served.readAllBytes());
        }
        // The provider reports the APK MIME type for any URI.
        assertEquals("application/vnd.android.package-archive", activity.getContentResolver().getType(started.intent.getData()));
        assertTrue(activity.views.installAppLayout.isEnabled());
    }

    // A stream over a compressed asset may return fewer bytes than asked for in one read.
    @Test
    @Config(shadows = ShortReads.class)
    public void shortAssetReadsCopyEachFileOnce() throws IOException {
        // The ShortReads shadow caps each asset read at 1000 bytes. Every copied file must still
        // match its asset exactly.
        grantStorage();
        allowInstalls();
        MainActivity activity = start();
        install(activity);
        File storage = Environment.getExternalStorageDirectory();
        assertCopied(activity, "external_data/data/level1.bin", new File(storage, "Android/data/" + TARGET + "/data/level1.bin"));
        assertCopied(activity, "external_data/config.bin", new File(storage, "Android/data/" + TARGET + "/config.bin"));
    }

    @Test
    public void successfulInstallCleansUpLaunchesTheTargetAndCloses() {
        grantStorage();
        allowInstalls();
        // The target is installed at 120 before start; the test expects the activity to launch it
        // after the installer reports success.
        installTarget(120);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = TARGET;
        launcher.activityInfo.name = TARGET + ".Main";
        // Registers a launcher activity for the target's MAIN and LAUNCHER intent, so the package
        // has something to start.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(TARGET), launcher);
        MainActivity activity = start();
        ShadowActivity.IntentForResult started = install(activity);
        // RESULT_OK from the installer is expected to delete the work directory, start the target
        // and close this activity.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        assertFalse(activity.getWorkDir().exists());
        assertEquals(TARGET, shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelledInstallCleansUpAndStays() {
        grantStorage();
        allowInstalls();
        MainActivity activity = start();
        ShadowActivity.IntentForResult started = install(activity);
        // RESULT_CANCELED is expected to delete the work directory as well, but to start nothing
        // and keep the activity open.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        assertFalse(activity.getWorkDir().exists());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void choosingModCopiesTheModApk() throws IOException {
        grantStorage();
        allowInstalls();
        MainActivity activity = start();
        // With both rights present, start shows a choice dialog; its positive button picks the mod
        // APK.
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.choose_message), shadowOf(choice).getMessage().toString());
        choice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work that the click posted before the install begins.
        shadowOf(Looper.getMainLooper()).idle();
        install(activity);
        // The mod was chosen, so install_mod.apk is copied instead of install.apk.
        assertCopied(activity, "install_mod.apk", workApk(activity));
    }

    @Test
    public void restartWithInstallAppInstallsTheModAtOnce() throws IOException {
        grantStorage();
        allowInstalls();
        // A start with install_app and selected_mod set skips the choice dialog and begins copying
        // the mod at once.
        Intent restart = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("install_app", true).putExtra("selected_mod", true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        assertNull(ShadowDialog.getLatestDialog());
        // No tap is needed here, so the test waits for the worker directly instead of calling
        // install.
        waitForCopy(activity);
        assertCopied(activity, "install_mod.apk", workApk(activity));
    }

    private static MainActivity start() {
        // setup() takes the activity through create, start and resume, and makes it visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static void grantStorage() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(STORAGE);
    }

    private static void allowInstalls() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(true);
    }

    private static void assertDialog(MainActivity activity, int message) {
        // The latest dialog must still be showing and carry the expected message; the dialog is
        // found only through the shadow, not through the activity.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(message), shadowOf(dialog).getMessage().toString());
    }

    private static void clickPositive(MainActivity activity, int message) {
        assertDialog(activity, message);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs whatever the click posted, so the callback has acted and the dialog has
        // closed before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    // Taps Install and waits for the worker; returns what it handed to the installer.
    private static ShadowActivity.IntentForResult install(MainActivity activity) {
        activity.views.installAppLayout.performClick();
        // The row is disabled as soon as the copy starts, and enabled again only when the worker
        // ends.
        assertFalse(activity.views.installAppLayout.isEnabled());
        waitForCopy(activity);
        // The installer's intent is recorded twice: as started, and as started for a result.
        shadowOf(activity).getNextStartedActivity();
        // The for-result record is the one that carries the request code the tests check.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static void waitForCopy(MainActivity activity) {
        // Each round sleeps 20 ms and then idles the main looper, so the worker's runOnUiThread
        // posts, such as progress and re-enabling the row, get to run.
        long end = SystemClock.uptimeMillis() + 10000;
        do {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (!activity.views.installAppLayout.isEnabled() && SystemClock.uptimeMillis() < end);
        // Fails the test if the row was never enabled again.
        assertTrue(activity.views.installAppLayout.isEnabled());
    }

    private static File workApk(MainActivity activity) {
        // The test does not rely on the name the APK gets in the work directory, only that exactly
        // one file is there.
        File[] files = activity.getWorkDir().listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    private static byte[] asset(MainActivity activity, String name) throws IOException {
        try (InputStream in = activity.getAssets().open(name)) {
            return in.readAllBytes();
        }
    }

    private static void assertCopied(MainActivity activity, String assetName, File copy) throws IOException {
        // The asset name is the assertion message, so a failure says which file differs.
        assertArrayEquals(assetName, asset(activity, assetName), Files.readAllBytes(copy.toPath()));
    }

    // Asset streams that return at most 1000 bytes a read.
    @Implements(AssetManager.AssetInputStream.class)
    public static class ShortReads extends ShadowArscAssetInputStream {
        /**
         * The real stream whose reads this shadow intercepts.
         */
        @RealObject
        private AssetManager.AssetInputStream stream;

        @Implementation
        protected int read(byte[] buffer, int offset, int length) {
            // A read asking for 4096 bytes is cut to 1000 and passed to the framework's own read;
            // going through @Direct keeps the call from coming back into this shadow.
            return reflector(StreamReads.class, stream).read(buffer, offset, Math.min(length, 1000));
        }
    }

    @ForType(AssetManager.AssetInputStream.class)
    interface StreamReads {
        @Direct
        int read(byte[] buffer, int offset, int length);
    }

    private static void installTarget(int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = TARGET;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = TARGET;
        // Each call sets the target version that the activity sees at its next check, as
        // labelFollowsTheInstalledVersionOnResume relies on.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }
}

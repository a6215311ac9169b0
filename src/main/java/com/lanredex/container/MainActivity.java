/*
 * Drives a one-screen installer that copies an APK bundled in the app's assets into a work folder
 * and hands it to the system package installer, optionally choosing a second "mod" APK when the
 * assets contain one. onCreate binds the views, refreshStatus fills in version, permission and
 * free-space state, and startInstallation gates the install on storage permission, free space and
 * the right to install packages before running InstallTask on a background thread. extractApk
 * streams the asset to a temp file with percentage callbacks and starts the installer for request
 * code 2, whose result is handled in onActivityResult. The static selectedMod flag carries the
 * user's choice from the dialog to extractApk and, through intent extras, across a restart.
 */
package com.lanredex.container;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.JsonReader;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.ContextCompat;

import com.androeed.installer_com.fivebn.ll2.f2p.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;
import kotlin.io.FileTreeWalk;
import kotlin.io.FileWalkDirection;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

import unnamed.IoUtils;
import unnamed.WebsiteClickListener;
import unnamed.InstallTask;
import unnamed.InstallClickListener;
import unnamed.ProgressRunnable;
import unnamed.SettingsClickListener;
import unnamed.FileEntry;
import unnamed.MainViews;
import unnamed.FileProviderCompat;
import unnamed.BaseActivity;
import unnamed.DialogBuilder;

/**
 * Activity whose fields mode and pendingInstall are shared between the status refresh, the
 * permission callback and the install start, so those methods must keep them consistent.
 */
public final class MainActivity extends BaseActivity {
    public static final int DEFAULT_FLAG = 0;

    /**
     * Set only at the end of onCreate's successful view lookup; every other method reads views
     * through it and assumes onCreate completed.
     */
    public MainViews views;
    /**
     * Set to 1 by startInstallation so that a later storage grant in onRequestPermissionsResult
     * resumes the install; reset to 0 when the permission is refused without a rationale.
     */
    public int pendingInstall;
    /**
     * Written only by refreshStatus; startInstallation throws for any value other than 0 or 1.
     */
    public int mode; // 0 - install, 1 - update

    /**
     * Both static flags are reset on every new instance, so a restarted activity loses the earlier
     * choice unless onCreate reads it back from the "selected_mod" extra.
     */
    public MainActivity() {
        selectedMod = false;
        modDialogShown = false;
    }

    /**
     * Matches by substring, not equality: "a/install_mod.apk.bak" would count as containing
     * "install_mod.apk"; an empty array returns false.
     */
    public static boolean ExistsInArray(String[] array, String toCheckValue)
    {
        for(String value: array)
        {
            if(value.contains(toCheckValue)) return true;
        }
        return false;
    }
    /**
     * Guarded by the static modDialogShown flag, so within one instance the dialog is set up at
     * most once even though the method is called on every onCreate.
     */
    private void showModChoiceDialog() {
        if (modDialogShown) {
            return; // Dialog already shown, do nothing
        }
        // The flag is set before the asset check, so if no mod APK exists later calls return at
        // once without listing assets again.
        modDialogShown = true;
        AssetManager assetManager = getAssets();
        try {
            // Lists only the top level of the assets, where the mod APK is expected to sit next to
            // install.apk.
            String[] files = assetManager.list("");
            boolean installModApkExists = ExistsInArray(files, "install_mod.apk");

            if (!installModApkExists) {
                // install_mod.apk doesn't exist, do not show the dialog
                return;
            }

            // Создаем и показываем диалоговое окно с вопросом
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.choose_message))
                    .setCancelable(false)
                    .setPositiveButton(R.string.choose_button_mod, new DialogInterface.OnClickListener() {
                        // Choosing MOD is the only place selectedMod becomes true from the UI;
                        // extractApk reads it to pick "install_mod.apk" instead of "install.apk".
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Действие, которое выполнится при выборе "MOD"
                            dialog.dismiss(); // Закрываем диалоговое окно
                            // Written to the static field, so the choice is visible to extractApk
                            // on the worker thread without passing it through InstallTask.
                            selectedMod = true;
                        }
                    })
                    .setNegativeButton(R.string.choose_button_original, new DialogInterface.OnClickListener() {
                        // Leaves selectedMod at false, which keeps the default "install.apk".
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Действие, которое выполнится при выборе "ORIGINAL"
                            dialog.dismiss(); // Закрываем диалоговое окно
                        }
                    })
                    .create();
            // setCancelable(false) means the user must press one of the two buttons before going
            // on.
            dialog.show();
        } catch (Exception e) {
            e.printStackTrace(); // Обработка ошибки
        }
    }


    /**
     * Storage permission is only needed when the assets describe external data or OBB files to
     * unpack; with neither json file present the method reports true and the checkbox shows as
     * granted.
     */
    public final boolean hasStoragePermission() {
        if (hasExternalDataJson() || hasObbJson()) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return (permissionCheck == PackageManager.PERMISSION_GRANTED);
        }
        return true;
    }

    /**
     * Order of the gates matters: storage permission first, then the free-space checkbox, then the
     * package-install right; only when all pass does the background install start.
     */
    public final void startInstallation() {
        // Stands in for the install-packages check below Android O, where
        // canRequestPackageInstalls is not available, so older versions always pass that gate.
        boolean skipInstallPermission = true;

        // Set before the gates so that if the storage request below is answered with a grant,
        // onRequestPermissionsResult calls this method again.
        pendingInstall = 1;

        String text;
        switch (mode) {
            case 0:
                text = getString(R.string.install_app);
                Intrinsics.checkNotNullExpressionValue(text, "getString(R.string.install_app)");
                break;
            case 1:
                text = getString(R.string.update_app);
                Intrinsics.checkNotNullExpressionValue(text, "getString(R.string.update_app)");
                break;
            default:
                throw new IllegalArgumentException(Intrinsics.stringPlus("Unknown mode: ", mode));
        }

        // Progress is reported from the worker thread, so each value is posted to the UI thread
        // via runOnUiThread together with the install or update label chosen above.
        final class ProgressUpdate extends Lambda implements Function1 {
            public ProgressUpdate() {
                super(1);
            }

            @Override
            public Object invoke(Object o) {
                int progress = ((Number) o).intValue();
                runOnUiThread(new ProgressRunnable(MainActivity.this, text, progress));
                return Unit.INSTANCE;
            }
        }
        Function1<Integer, Unit> updatePercentage = new ProgressUpdate();

        // The permission request is asynchronous; this call returns and the install continues only
        // from onRequestPermissionsResult.
        if (!hasStoragePermission()) {
            requestStoragePermission();

        } else if (!views.remainingCapacityCheckbox.isChecked()) {
            DialogBuilder dialog = new DialogBuilder(this, null, 2);
            DialogBuilder.setTitle(dialog, R.string.need_space_on_device_title, null, 2); // Title
            DialogBuilder.setMessage(dialog, R.string.need_space_on_device_message, null, null, 6); // Message
            DialogBuilder.setPositiveButton(dialog, R.string.need_space_on_device_positive_button, null, null, 6); // Positive button
            dialog.setCancelable(false);
            dialog.show();

        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? getPackageManager().canRequestPackageInstalls() : skipInstallPermission) {
            // Disabling the button keeps a second tap from starting a parallel install while the
            // first is running.
            views.installAppLayout.setEnabled(false);

            // A fresh single-thread executor runs one InstallTask; shutdown right after execute
            // lets that task finish but accepts no more work.
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(new InstallTask(this, updatePercentage));
            executorService.shutdown();
        } else {
            DialogBuilder dialog = new DialogBuilder(this, null, 2);
            DialogBuilder.setTitle(dialog, R.string.manage_package_installation_title, null, 2);
            DialogBuilder.setMessage(dialog, R.string.manage_package_installation_message, null, null, 6);
            DialogBuilder.setNegativeButton(dialog, R.string.manage_package_installation_negative_button, null, null, 6);
            // The positive button's SettingsClickListener receives this activity; the negative
            // button only closes the dialog.
            DialogBuilder.setPositiveButton(dialog, R.string.manage_package_installation_positive_button, null, new SettingsClickListener(this), 2);
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    /**
     * Request code 1 is the one onRequestPermissionsResult answers; below Android M runtime
     * requests are not possible and only an error is logged.
     */
    public final void requestStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
        } else {
            Log.e("Container", "calling `requestPermissions` from lower api");
        }
    }

    /**
     * Called from onCreate, onResume and after a permission result, so the screen reflects changes
     * made in system settings while the activity was away.
     */
    public final void refreshStatus() {
        String targetAppPackageName = getString(R.string.target_app_package_name);
        Intrinsics.checkNotNullExpressionValue(targetAppPackageName, "getString(R.string.target_app_package_name)");

        try {
            // Throws NameNotFoundException when the target package is not installed, which falls
            // through to install mode.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(targetAppPackageName, 0);
            Intrinsics.checkNotNullExpressionValue(packageInfo, "packageManager.getPackag\u2026(targetAppPackageName, 0)");

            String targetAppCode = getString(R.string.target_app_version_code);
            Intrinsics.checkNotNullExpressionValue(targetAppCode, "getString(R.string.target_app_version_code)");

            // Installed version at or above the bundled one gives install mode; for example a
            // bundled code 120 against an installed code 100 gives update mode (1).
            if (Integer.parseInt(targetAppCode) <= packageInfo.versionCode) {
                views.installAppText.setText(getString(R.string.install_app));
                mode = 0;
            } else {
                views.installAppText.setText(getString(R.string.update_app));
                mode = 1;
            }
        } catch (PackageManager.NameNotFoundException ex) {
            views.installAppText.setText(getString(R.string.install_app));
            mode = 0;
        }

        if (hasStoragePermission()) {
            views.sdCardPermissionsCheckbox.setChecked(true);
            views.sdPermissionsStatus.setText(getString(R.string.permission_granted));
        } else {
            views.sdCardPermissionsCheckbox.setChecked(false);
            views.sdPermissionsStatus.setText(getString(R.string.permission_not_granted));
        }

        String targetAppSize = getString(R.string.target_size);
        Intrinsics.checkNotNullExpressionValue(targetAppSize, "getString(R.string.target_size)");
        // The size resource must be a plain integer byte count; Long.parseLong throws on anything
        // else.
        long targetSize = Long.parseLong(targetAppSize);

        File file = getExternalFilesDir(null);
        // A missing external files dir counts as zero free bytes, which leaves the space checkbox
        // unchecked and blocks installation.
        long freeSpace = file == null ? 0L : file.getUsableSpace();

        views.targetAppAdditionalInfo.setText(
                getString(R.string.target_app_additional_info, getString(R.string.target_app_version_name), (double)targetSize / 1024 / 1024)
        );
        views.remainingCapacity.setText(formatBytes(freeSpace));
        // This checkbox state is the free-space gate read by startInstallation.
        views.remainingCapacityCheckbox.setChecked(targetSize <= freeSpace);
    }

    /**
     * Uses decimal units (1000, not 1024) and one decimal place; String.format without a locale
     * uses the device's default locale, so the decimal separator may differ.
     */
    private String formatBytes(long bytes) {
        String s;

        String sign = bytes < 0L ? "-" : "";
        // Math.abs(Long.MIN_VALUE) is still negative, so that single value is clamped to
        // Long.MAX_VALUE to keep the comparisons below meaningful.
        long absBytes = bytes == Long.MIN_VALUE ? Long.MAX_VALUE : Math.abs(bytes);
        // Below 1000 the signed value is printed directly, e.g. 512 gives "512 B" and -512 gives
        // "-512 B".
        if (absBytes < 1000L) {
            s = bytes + " B";
        } else if (absBytes < 999950L) {
            s = String.format("%s%.1f kB", sign, (double) absBytes / 1000);
        } else {
            // Each step divides in place with integer division, so at most one extra decimal digit
            // survives: 999950 becomes 999, then 999 / 1000 = 0.999 prints "1.0 MB"; 1500000
            // becomes 1500 and prints "1.5 MB".
            if ((absBytes /= 1000) < 999950L) {
                s = String.format("%s%.1f MB", sign, (double) absBytes / 1000);
            } else {
                if ((absBytes /= 1000) < 999950L) {
                    s = String.format("%s%.1f GB", sign, (double) absBytes / 1000);
                } else {
                    if ((absBytes /= 1000) < 999950L) {
                        s = String.format("%s%.1f TB", sign, (double) absBytes / 1000);
                    } else {
                        if ((absBytes /= 1000) < 999950L) {
                            s = String.format("%s%.1f PB", sign, (double) absBytes / 1000);
                        } else {
                            // By this point absBytes has been divided by 1000 four times (bytes /
                            // 10^12), so dividing by 10^6 gives exabytes.
                            s = String.format("%s%.1f EB", sign, (double) absBytes / 1E06);
                        }
                    }
                }
            }
        }

        return s;
    }

    /**
     * Static, so the value outlives a single activity instance within the process; the constructor
     * and onCreate both overwrite it.
     */
    public static boolean selectedMod = false;
    public static boolean modDialogShown = false;
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 2) {
            // The temp APK is no longer needed once the installer returns, whether the install
            // succeeded or not.
            File file = getWorkDir();
            if (file.exists()) {
                Intrinsics.checkNotNullParameter(file, "$this$deleteRecursively");
                Intrinsics.checkNotNullParameter(file, "$this$walkBottomUp");
                FileWalkDirection direction = FileWalkDirection.BOTTOM_UP;
                Intrinsics.checkNotNullParameter(file, "$this$walk");
                Intrinsics.checkNotNullParameter(direction, "direction");
                // A bottom-up walk yields each directory's contents before the directory itself,
                // so directories are empty by the time their own delete is tried.
                Iterator<File> iterator = new FileTreeWalk(file, direction).iterator();
                boolean success = true;
                while (iterator.hasNext()) {
                    File toDelete = iterator.next();
                    // A file that is already gone counts as deleted; once any delete fails,
                    // success stays false for the rest of the walk.
                    if ((toDelete.delete() || !toDelete.exists()) && success) {
                        success = true;
                    } else {
                        success = false;
                    }
                }
            }

            // Only a successful install launches the target app and closes this activity; on
            // cancel or failure the user stays on this screen.
            if (resultCode == RESULT_OK) {
                Intent intent = getPackageManager().getLaunchIntentForPackage(
                        getString(R.string.target_app_package_name)
                );

                // getLaunchIntentForPackage gives null for a package without a launcher activity,
                // in which case the activity just finishes.
                if (intent != null) {
                    try {
                        startActivity(intent);
                    } catch (android.content.ActivityNotFoundException e) {
                        // Nothing to launch
                    }
                }
                finish();
            }
        } else if (requestCode == 3) {
            if (resultCode == RESULT_OK) {
                // Restart the app
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // On Android S and later a successful result restarts the whole app rather
                    // than calling startInstallation in this process.
                    Context context = getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(context, "applicationContext");
                    Intrinsics.checkNotNullParameter(context, "context");

                    // Restart the app
                    Intent intent = new Intent(context, MainActivity.class);
                    // "install_app" makes the new instance's onCreate press the install button at
                    // once, and "selected_mod" carries the MOD choice because the constructor
                    // resets the static flag.
                    intent.putExtra("install_app", true);
                    intent.putExtra("selected_mod", selectedMod);
                    // CLEAR_TASK with NEW_TASK replaces the current task with a single fresh
                    // MainActivity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intent);

                    // Kill the current app instance

                    System.exit(0);
                } else {
                    // Below Android S installation continues in the same instance with the current
                    // mode and selectedMod.
                    startInstallation();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is inflated detached (attachToRoot false) and only set as content after every
        // required view has been found.
        View view = getLayoutInflater().inflate(R.layout.activity_main, null, false);

        int id;



        // The do-while(false) block lets any failed lookup break to the single throw below; id is
        // updated before each lookup so the message names the view that was missing.
        do {
            id = R.id.app_icon;
            CircleImageView circleImageView = (CircleImageView)view.findViewById(R.id.app_icon);
            if (circleImageView == null) break;

            id = R.id.divider;
            View divider = view.findViewById(R.id.divider);
            if (divider == null) break;

            id = R.id.help_text_web;
            WebView helpTextWeb = (WebView)view.findViewById(R.id.help_text_web);
            if (helpTextWeb == null) break;

            id = R.id.install_app_layout;
            LinearLayout installAppLayout = (LinearLayout)view.findViewById(R.id.install_app_layout);
            if (installAppLayout == null) break;

            id = R.id.install_app_text;
            TextView installAppText = (TextView)view.findViewById(R.id.install_app_text);
            if (installAppText == null) break;

            id = R.id.middle_guideline;
            Guideline middleGuideline = (Guideline)view.findViewById(R.id.middle_guideline);
            if (middleGuideline == null) break;

            id = R.id.remaining_capacity;
            TextView remainingCapacity = (TextView)view.findViewById(R.id.remaining_capacity);
            if (remainingCapacity == null) break;

            id = R.id.remaining_capacity_checkbox;
            CheckBox remainingCapacityCheckbox = (CheckBox)view.findViewById(R.id.remaining_capacity_checkbox);
            if (remainingCapacityCheckbox == null) break;

            // The cast relies on the layout's root being a ConstraintLayout; it is passed to
            // MainViews twice, as the root and as a separate field.
            ConstraintLayout rootView = (ConstraintLayout)view;

            id = R.id.sd_card_permissions_checkbox;
            CheckBox sdCardPermissionsCheckbox = (CheckBox)view.findViewById(R.id.sd_card_permissions_checkbox);
            if (sdCardPermissionsCheckbox == null) break;

            id = R.id.sd_permissions_status;
            TextView sdPermissionsStatus = (TextView)view.findViewById(R.id.sd_permissions_status);
            if (sdPermissionsStatus == null) break;

            id = R.id.target_app_additional_info;
            TextView targetAppAdditionalInfo = (TextView)view.findViewById(R.id.target_app_additional_info);
            if (targetAppAdditionalInfo == null) break;

            id = R.id.target_app_name;
            TextView targetAppName = (TextView)view.findViewById(R.id.target_app_name);
            if (targetAppName == null) break;

            id = R.id.top_bar;
            View topBar = view.findViewById(R.id.top_bar);
            if (topBar == null) break;

            id = R.id.top_bar_bottom;
            View topBarBottom = view.findViewById(R.id.top_bar_bottom);
            if (topBarBottom == null) break;

            id = R.id.top_bar_guideline;
            Guideline topBarGuideLine = (Guideline)view.findViewById(R.id.top_bar_guideline);
            if (topBarGuideLine == null) break;

            id = R.id.website_image;
            ImageView websiteImage = (ImageView)view.findViewById(R.id.website_image);
            if (websiteImage == null) break;

            views = new MainViews(
                    rootView,
                    circleImageView,
                    divider,
                    helpTextWeb,
                    installAppLayout,
                    installAppText,
                    middleGuideline,
                    remainingCapacity,
                    remainingCapacityCheckbox,
                    rootView,
                    sdCardPermissionsCheckbox,
                    sdPermissionsStatus,
                    targetAppAdditionalInfo,
                    targetAppName,
                    topBar,
                    topBarBottom,
                    topBarGuideLine,
                    websiteImage
            );
            Intrinsics.checkNotNullExpressionValue(views, "inflate(layoutInflater)");
            // setContentView happens only after all views exist, so a broken layout throws before
            // anything is shown.
            setContentView(rootView);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                View decorView = getWindow().getDecorView();
                // Adds light-navigation-bar styling to whatever flags the decor view already has
                // instead of replacing them.
                decorView.setSystemUiVisibility(
                        decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR

                );
            }

            views.targetAppName.setText(getString(R.string.target_app_name));
            views.installAppLayout.setOnClickListener(new InstallClickListener(this));
            views.websiteImage.setOnClickListener(new WebsiteClickListener(this));

            CircleImageView appIcon = views.appIcon;
            Intrinsics.checkNotNullExpressionValue(appIcon, "views.appIcon");
            // A missing icon asset leaves the default image in place; any other I/O error is
            // rethrown unchecked.
            try (InputStream icon = getAssets().open("images/target_app_icon.png")) {
                appIcon.setImageDrawable(
                        Drawable.createFromStream(
                                icon,
                                null
                        )
                );
            } catch (FileNotFoundException ignored) {
            } catch (IOException e) {
                throw sneakyThrow(e);
            }

            ImageView websiteIcon = views.websiteImage;
            Intrinsics.checkNotNullExpressionValue(websiteIcon, "views.websiteImage");
            try (InputStream icon = getAssets().open("images/website_icon.png")) {
                websiteIcon.setImageDrawable(
                        Drawable.createFromStream(
                                icon,
                                null
                        )
                );
            } catch (FileNotFoundException ignored) {
            } catch (IOException e) {
                throw sneakyThrow(e);
            }

            // Runs the storage request when the permission checkbox is touched instead of letting
            // the checkbox toggle itself; nothing happens if the permission is already granted.
            final class RequestPermissionOnTouch extends Lambda implements Function0 {
                public RequestPermissionOnTouch() {
                    super(0);
                }

                @Override
                public Object invoke() {
                    if (!hasStoragePermission()) {
                        requestStoragePermission();
                    }
                    return Unit.INSTANCE;
                }
            }
            views.sdCardPermissionsCheckbox.setOnTouchListener(new OnTouchDownListener(new RequestPermissionOnTouch()));

            views.helpTextWeb.loadData(getString(R.string.help_text), "text/html", "utf-8");
            // refreshStatus must run before the install button can be clicked below, because it
            // sets mode, which startInstallation needs.
            refreshStatus();
            Intent intent = getIntent();
            // Restores the MOD choice passed by the Android S restart path; a normal launch has no
            // extra and stays on the original APK.
            selectedMod = intent.getBooleanExtra("selected_mod", false);

            // After a restart for request code 3 the install starts without waiting for input, and
            // the mod dialog is skipped because the choice was already made.
            if(intent.getBooleanExtra("install_app", false)){
                views.installAppLayout.performClick();
            }else {
                showModChoiceDialog();
            }

            return;
        } while (false);

        // Reached only through one of the breaks above; getResourceName turns the numeric id into
        // its resource name for the message.
        throw new NullPointerException(
                Intrinsics.stringPlus("Missing required view with ID: ", view.getResources().getResourceName(id))
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the storage request from requestStoragePermission is handled; other request codes
        // are passed to the superclass only.
        if (requestCode == 1) {
            refreshStatus();
            if (!hasStoragePermission()) {
                boolean showRationale = false;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // A rationale is possible only from Android M; when it is false after a
                    // refusal, the dialog with the "disabled" message is shown instead.
                    showRationale = shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                if (showRationale) {
                    DialogBuilder dialogBuilder = new DialogBuilder(this, null, 2);
                    DialogBuilder.setTitle(dialogBuilder, R.string.permission_disabled_title, null, 2); // Title
                    DialogBuilder.setMessage(dialogBuilder, R.string.permission_not_granted_message, null, null, 6); // Message
                    DialogBuilder.setNegativeButton(dialogBuilder, R.string.permission_disabled_negative_button, null, null, 6); // Negative button

                    // The rationale branch leaves pendingInstall unchanged, so a later grant from
                    // this dialog's path can still resume the install.
                    DialogBuilder.setPositiveButton(dialogBuilder, R.string.permission_disabled_positive_button, null, new PermissionDialogListener(0, this), 2); // Positive button
                    dialogBuilder.show();
                } else {
                    DialogBuilder dialogBuilder = new DialogBuilder(this, null, 2);
                    DialogBuilder.setTitle(dialogBuilder, R.string.permission_disabled_title, null, 2); // Title
                    DialogBuilder.setMessage(dialogBuilder, R.string.permission_disabled_message, null, null, 6); // Message
                    DialogBuilder.setNegativeButton(dialogBuilder, R.string.permission_disabled_negative_button, null, null, 6); // Negative button
                    DialogBuilder.setPositiveButton(dialogBuilder, R.string.permission_disabled_positive_button, null, new PermissionDialogListener(1, this), 2); // Positive button
                    dialogBuilder.show();

                    // After a refusal with no rationale, the pending install is dropped and a
                    // later grant will not start it by itself.
                    pendingInstall = 0;
                }
            } else if (pendingInstall == 1) {
                // The permission arrived while an install was waiting, so the gates in
                // startInstallation are run again from the top.
                startInstallation();
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-reads install state, permission and free space each time the user comes back, for
        // example from the settings screens.
        refreshStatus();
    }

    /**
     * The function receives a percentage from 0 to 100 and is called only when the integer value
     * changes.
     */
    public final void extractApk(Function1<? super Integer, Unit> function) {
        try {
            File tempFolder = getWorkDir();
            tempFolder.mkdirs();
            // createTempFile gives a unique name such as app12345.apk, so repeated runs do not
            // overwrite each other before the work dir is cleared in onActivityResult.
            File file = File.createTempFile("app", ".apk", tempFolder);
            Intrinsics.checkNotNullExpressionValue(file, "createTempFile(\"app\", \".apk\", tempFolder)");
            AssetManager assets = getAssets();
            // The asset is chosen by the static selectedMod flag at the time of the call.
            String apkName = !selectedMod ? "install.apk" : "install_mod.apk";

            long length;
            try (AssetFileDescriptor descriptor = assets.openFd(apkName)) {
                // openFd only succeeds for assets stored uncompressed in the package, and gives
                // the length used as the 100% mark.
                length = descriptor.getLength();
            }

            try (InputStream input = getAssets().open(apkName);
                 OutputStream output = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                long copied = 0L;
                int lastProgress = 0;
                int read = input.read(buffer);
                while (read > 0) {
                    copied += read;
                    output.write(buffer, 0, read);
                    // With a 1000000-byte asset, 8192 bytes copied gives 0 and 16384 gives 1, so
                    // the first callback fires on the second buffer.
                    int progress = (int) (100 * copied / length);
                    if (progress != lastProgress) {
                        function.invoke(progress);
                        lastProgress = progress;
                    }
                    read = input.read(buffer);
                }
            }

            Intent intent = new Intent("android.intent.action.INSTALL_PACKAGE");
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // From Android N a file URI cannot be passed to another app, so a content URI is
                // built with the authority packageName + ".fileprovider" and read access is
                // granted below.
                uri = FileProviderCompat.getPathStrategy(this, getPackageName() + ".fileprovider").getUriForFile(file);
            } else {
                uri = Uri.fromFile(file);
            }
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Asks the installer to report its outcome, which arrives in onActivityResult with
            // request code 2.
            intent.putExtra("android.intent.extra.RETURN_RESULT", true);
            startActivityForResult(intent, 2);
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Reads a JSON array of {"name", "size"} objects from infoAssetsFile and copies each listed
     * file from assetsFolder into destFolder, reporting overall percentage across all files.
     */
    public final void extractAssets(String assetsFolder, String infoAssetsFile, File destFolder, Function1<? super Integer, Unit> progressCallback) {
        try {
            ArrayList<FileEntry> entries = new ArrayList<>();
            try (InputStream stream = getAssets().open(infoAssetsFile)) {
                JsonReader json = new JsonReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
                json.beginArray();
                while (json.hasNext()) {
                    json.beginObject();
                    // A missing "name" or "size" key leaves "" or 0; an entry with size 0 creates
                    // an empty file and reads nothing.
                    String name = "";
                    long size = 0L;
                    while (json.hasNext()) {
                        String key = json.nextName();
                        if ("name".equals(key)) {
                            name = json.nextString();
                        } else if ("size".equals(key)) {
                            size = json.nextLong();
                        }
                    }
                    entries.add(new FileEntry(name, size));
                    json.endObject();
                }
                json.endArray();
            }

            long totalSize = 0L;
            for (FileEntry entry : entries) {
                totalSize += entry.size;
            }

            // Starting at -1 makes the first progress value, 0, always reach the callback before
            // any copying.
            long lastProgress = -1L;
            long copied = 0L;
            long progress = 100 * copied / totalSize;
            if (progress > lastProgress) {
                progressCallback.invoke((int) progress);
                lastProgress = progress;
            }

            byte[] buffer = new byte[8192];
            // Each chunk is at most 8192 bytes; for an entry of 20000 bytes the writes are 8192,
            // 8192 and 3616.
            long chunkSize = 8192;
            InputStream input = null;
            try {
                for (FileEntry entry : entries) {
                    File target = new File(destFolder, entry.name);
                    File parent = target.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    try (FileOutputStream output = new FileOutputStream(target)) {
                        long remaining = entry.size;
                        while (remaining > 0L) {
                            // The chunk size is shortened only for the last piece of an entry and
                            // restored at the end of each pass, so the next entry starts at 8192
                            // again.
                            long savedChunkSize = chunkSize;
                            if (chunkSize > remaining) {
                                chunkSize = remaining;
                            }
                            int count = (int) chunkSize;
                            // Cannot trigger while chunkSize starts at 8192; it protects the
                            // buffer size used by the reads below.
                            if (count > 8192) {
                                throw new IllegalArgumentException("Failed requirement.");
                            }
                            int left = count;
                            int offset = 0;
                            // Fills the whole chunk before writing, since a single read may return
                            // fewer bytes than asked for.
                            while (left > 0) {
                                // The stream is opened lazily for the entry being copied and kept
                                // open across entries until it reaches its end.
                                if (input == null) {
                                    input = getAssets().open(assetsFolder + "/" + entry.name);
                                }
                                int read = input.read(buffer, offset, left);
                                // The end of the previous entry's stream opens the asset of the current entry
                                if (read < 0) {
                                    input.close();
                                    input = getAssets().open(assetsFolder + "/" + entry.name);
                                }
                                if (read > 0) {
                                    offset += read;
                                    left -= read;
                                }
                            }
                            output.write(buffer, 0, count);
                            copied += count;
                            // Progress is relative to the sum of all entry sizes and only reported
                            // when the integer percentage rises.
                            progress = 100 * copied / totalSize;
                            if (progress > lastProgress) {
                                progressCallback.invoke((int) progress);
                                lastProgress = progress;
                            }
                            remaining -= count;
                            chunkSize = savedChunkSize;
                        }
                    }
                }
            } finally {
                // Closes whichever asset stream is still open, even when copying stops with an
                // exception.
                if (input != null) {
                    input.close();
                }
            }
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    /**
     * Matches how extractApk shares the file: from Android N it stays in the internal cache and
     * goes out through FileProvider, below N it goes under the external cache dir and is passed as
     * a plain file URI.
     */
    public final File getWorkDir() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            File cacheDir = getCacheDir();
            return new File(cacheDir,"target_app");
        } else {
            File externalCacheDir = getExternalCacheDir();
            // Throws if the external cache directory is unavailable, so the install fails rather
            // than writing to a null parent.
            Intrinsics.checkNotNull(externalCacheDir);
            return new File(externalCacheDir, ".temp");
        }
    }

    public final boolean hasExternalDataJson() {
        try {
            // A null listing is treated as an empty folder; an I/O error is rethrown unchecked.
            String[] list = getAssets().list("json_info");
            if (list == null) {
                list = new String[0];
            }
            return IoUtils.contains(list, "external_data.json");
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    public final boolean hasObbJson() {
        try {
            String[] list = getAssets().list("json_info");
            if (list == null) {
                list = new String[0];
            }
            // Together with hasExternalDataJson this decides whether hasStoragePermission asks for
            // the write permission at all.
            return IoUtils.contains(list, "obb.json");
        } catch (IOException e) {
            throw sneakyThrow(e);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Declared to return RuntimeException so callers can write "throw sneakyThrow(e)" and the
        // compiler sees that the path ends there.
        throw (T) thrown;
    }


    /**
     * Runs its callback on the first finger-down of a touch and consumes it by returning true;
     * every other action returns false.
     */
    public static final class OnTouchDownListener implements View.OnTouchListener {
        public final Function0<Unit> onTouchDown;

        public OnTouchDownListener(Function0<Unit> onTouchDown) {
            Intrinsics.checkNotNullParameter(onTouchDown, "onTouchDown");
            this.onTouchDown = onTouchDown;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Intrinsics.checkNotNullParameter(v, "v");
            Intrinsics.checkNotNullParameter(event, "event");
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                this.onTouchDown.invoke();
                return true;
            }
            return false;
        }
    }
}

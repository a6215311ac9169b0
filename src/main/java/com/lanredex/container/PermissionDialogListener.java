package com.lanredex.container;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * The storage-permission dialogs' positive button. Action 0 asks for the permission again;
 * action 1 opens this app's details in Settings, where the user can allow it.
 */
public final class PermissionDialogListener extends Lambda implements Function1 {
    private final int action;
    private final MainActivity activity;

    public PermissionDialogListener(int action, MainActivity activity) {
        super(1);
        this.action = action;
        this.activity = activity;
    }

    @Override
    public Object invoke(Object dialog) {
        if (action == 0) {
            activity.requestStoragePermission();
        } else {
            activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + activity.getPackageName())));
        }
        return Unit.INSTANCE;
    }
}

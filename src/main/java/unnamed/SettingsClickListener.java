package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

/**
 * The "manage package installation" dialog's positive button: opens this app's "install unknown
 * apps" screen in Settings; its result comes back as request code 3.
 */
public final class SettingsClickListener extends Lambda implements Function1 {
    private final Activity activity;

    public SettingsClickListener(Activity activity) {
        super(1);
        this.activity = activity;
    }

    @Override
    public Object invoke(Object dialog) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, 3);
        return Unit.INSTANCE;
    }
}

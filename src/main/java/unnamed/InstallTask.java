package unnamed;

import android.os.Environment;

import com.androeed.installer_com.fivebn.ll2.f2p.R;
import com.lanredex.container.MainActivity;

import java.io.File;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The copy, on a worker thread: the bundled data and OBB files (when their index is bundled) to
 * their folders on external storage, then the APK, which extractApk hands to the installer.
 */
public final class InstallTask implements Runnable {
    private final MainActivity activity;
    private final Function1<Integer, Unit> progressCallback;

    public InstallTask(MainActivity activity, Function1<Integer, Unit> progressCallback) {
        this.activity = activity;
        this.progressCallback = progressCallback;
    }

    @Override
    public void run() {
        try {
            String targetPackage = activity.getString(R.string.target_app_package_name);
            File storage = Environment.getExternalStorageDirectory();
            if (activity.hasExternalDataJson()) {
                activity.extractAssets("external_data", "json_info/external_data.json",
                        new File(storage, "Android/data/" + targetPackage), progressCallback);
            }
            if (activity.hasObbJson()) {
                activity.extractAssets("obb", "json_info/obb.json",
                        new File(storage, "Android/obb/" + targetPackage), progressCallback);
            }
            activity.extractApk(progressCallback);
        } finally {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    activity.views.installAppLayout.setEnabled(true);
                }
            });
        }
    }
}

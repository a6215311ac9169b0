package unnamed;

import android.view.View;

import com.lanredex.container.MainActivity;

/**
 * A tap on the install row starts the checks and, when they pass, the install.
 */
public final class InstallClickListener implements View.OnClickListener {
    private final MainActivity activity;

    public InstallClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.startInstallation();
    }
}

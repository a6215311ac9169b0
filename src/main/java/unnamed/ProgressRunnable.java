package unnamed;

import com.lanredex.container.MainActivity;

/**
 * Shows the install label with the percent copied; run on the UI thread.
 */
public final class ProgressRunnable implements Runnable {
    private final MainActivity activity;
    private final String text;
    private final int progress;

    public ProgressRunnable(MainActivity activity, String text, int progress) {
        this.activity = activity;
        this.text = text;
        this.progress = progress;
    }

    @Override
    public void run() {
        activity.views.installAppText.setText(text + " " + progress + "%");
    }
}

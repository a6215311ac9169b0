/*
 * Opens the site named in the resources in whatever app handles a VIEW intent for its URL.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.androeed.installer_com.fivebn.ll2.f2p.R;

/**
 * Opens the website (R.string.website_url) in the browser.
 */
public final class WebsiteClickListener implements View.OnClickListener {
    private final Activity activity;

    public WebsiteClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // The URL is read from the resources on each click, not in the constructor.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.website_url))));
    }
}

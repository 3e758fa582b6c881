/*
 * Launches BrowserActivity once with an intent chosen from the url system property, and runs it
 * through setup() to resumed before printing. With no property the intent is ACTION_MAIN;
 * otherwise it is ACTION_VIEW with the given address parsed as a Uri.
 */
package app.web.browser;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app under Robolectric: mvn -B test -Dtest=Start [-Durl=https://...]. Prints the
 * address the WebView loaded and the action bar's title.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        String url = System.getProperty("url");
        Intent intent = url == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        BrowserActivity activity = Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
        System.out.println("Loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
    }
}

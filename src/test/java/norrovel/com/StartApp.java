/*
 * Opens every launcher activity that the manifest declares for norrovel.com under Robolectric, and
 * prints each one's class name, title and visible texts to standard output; it asserts nothing.
 * While it runs, a LocalServer answers /feed.xml with FEED. Each activity gets a new Host that can
 * bind AudioCacheService, and there is a wait before its views are read.
 */
package norrovel.com;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts each launcher screen of the manifest as Android does and prints what it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // the feed that the app ships is answered on this machine
        try (LocalServer server = new LocalServer().page("/feed.xml", "application/rss+xml", FEED)) {
            startEach();
        }
    }

    /**
     * Two RSS 2.0 items, with the newer one first by pubDate.
     */
    static final String FEED = "<rss version=\"2.0\"><channel><title>News</title>"
        + "<item><title>Second post</title><link>http://norrovel.com/2</link><description>Two</description>"
        + "<pubDate>Tue, 15 Dec 2026 10:00:00 +0000</pubDate></item>"
        + "<item><title>First post</title><link>http://norrovel.com/1</link><description>One</description>"
        + "<pubDate>Mon, 14 Dec 2026 10:00:00 +0000</pubDate></item></channel></rss>";

    private void startEach() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("norrovel.com");
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            Host host = new Host().bindable(AudioCacheService.class);
            // Throws ClassCastException if a launcher entry is not an Activity subclass.
            Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(cls).setup().get();
            // The condition never holds, so the result is ignored; the call is made only for the
            // waiting it does.
            host.until(() -> false);
            StringBuilder texts = new StringBuilder();
            collect(activity.getWindow().getDecorView(), texts);
            System.out.println("== " + info.activityInfo.name + ": " + activity.getTitle() + "\n" + texts);
        }
    }

    private static void collect(View view, StringBuilder texts) {
        // isShown requires the view and all its ancestors to be visible, so hidden views are
        // skipped. Buttons are TextViews, so their labels are listed too. Texts come out
        // depth-first, in child order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            texts.append("   ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

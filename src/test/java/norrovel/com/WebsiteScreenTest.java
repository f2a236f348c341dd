/*
 * Tests the Facebook69564 WebView screen through Robolectric shadows rather than real page loads.
 * Each test starts the activity from an intent, then idles the main looper so that work posted
 * during start has run. ShadowWebView records loaded URLs, reloads and back steps. The tests call
 * the installed WebViewClient, WebChromeClient and DownloadListener directly, then read started
 * activities, toasts and dialogs back from the shadows.
 */
package norrovel.com;

import static android.content.Intent.ACTION_VIEW;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.net.Uri;
import android.os.*;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.*;
import android.webkit.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

/** The website screen, each case from the screen started as Android starts it. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteScreenTest {
    private static final String HOME = "http://norrovel.com/";

    @Test
    public void opensWithTitleAndPage() {
        Facebook69564 a = start(null);
        assertEquals("Website", a.getSupportActionBar().getTitle().toString());
        // With no NAVIGATION_PAGE extra, the URL in the string resource is loaded.
        assertEquals(a.getString(R.string.Facebook69564_webview_content), web(a).getLastLoadedUrl());
    }

    @Test
    public void loadsBundledPageRefusesClimbingAndRestoresHistory() {
        assertEquals("file:///android_asset/Facebook69564/index.html", web(start("/index.html")).getLastLoadedUrl());
        assertEquals(HOME, web(start("/../secret.html")).getLastLoadedUrl());
        assertEquals(HOME, web(start("/a/..\\b")).getLastLoadedUrl());
        ActivityController<Facebook69564> first = Robolectric.buildActivity(Facebook69564.class, intent(null)).setup();
        web(first.get()).pushEntryToHistory(HOME);
        web(first.get()).pushEntryToHistory(HOME + "news");
        // The history pushed into the first screen must come back from the saved state: its last
        // entry is loaded and back is possible.
        Bundle state = new Bundle();
        first.pause().saveInstanceState(state).stop().destroy();
        Facebook69564 second = Robolectric.buildActivity(Facebook69564.class, intent(null)).setup(state).get();
        assertEquals(HOME + "news", web(second).getLastLoadedUrl());
        assertTrue(second.webView.canGoBack());
    }

    @Test
    public void refreshReloadsAndShowsProgressWhileLoading() {
        Facebook69564 a = start(null);
        Menu menu = shadowOf(a).getOptionsMenu();
        MenuItem item = menu.findItem(R.id.refresh);
        menu.performIdentifierAction(R.id.refresh, 0);
        assertEquals(1, web(a).getReloadInvocations());
        client(a).onPageStarted(a.webView, HOME + "news", null);
        // While a page loads, the refresh item carries an action view, and it is removed again
        // when the page finishes.
        assertNotNull(MenuItemCompat.getActionView(item));
        client(a).onPageFinished(a.webView, HOME + "news");
        assertNull(MenuItemCompat.getActionView(item));
        menu.performIdentifierAction(R.id.refresh, 0);
        assertEquals(HOME + "news", web(a).getLastLoadedUrl());
    }

    @Test
    public void routesLinksToAppsOrTellsWhyNot() {
        Facebook69564 a = start(null);
        WebViewClient c = client(a);
        String none = "No app found to open this link.";
        String[][] links = {{"tel://555", Intent.ACTION_DIAL, "tel:555", "The phone dialer is not available."},
            {"sms:555", ACTION_VIEW, "sms:555", none}, {"smsto:555", Intent.ACTION_SENDTO, "smsto:555", none},
            {"mailto:a@b.c", ACTION_VIEW, null, "No email app is set up."},
            {"geo:1,2", ACTION_VIEW, null, "No app found to open this map location."},
            {"market://details?id=x", ACTION_VIEW, null, "No app found to open this store link."},
            {"vnd.youtube:abc", ACTION_VIEW, null, none}, {"spotify:track:1", ACTION_VIEW, null, "Failed to open spotify:track:1"}};
        for (String[] link : links) {
            assertTrue(link[0], c.shouldOverrideUrlLoading(a.webView, link[0]));
            Intent started = shadowOf(a).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], link[2] != null ? link[2] : link[0], started.getDataString());
        }
        // an encoded # stays in the dialed number, also when about:blank re-routes the link
        for (String url : new String[] {"tel:*31%23555", "about:blank"}) {
            assertTrue(c.shouldOverrideUrlLoading(a.webView, url));
            assertEquals("*31#555", Uri.parse(shadowOf(a).getNextStartedActivity().getDataString()).getSchemeSpecificPart());
        }
        // An http link stays in the WebView. about:blank after it returns to that page and starts
        // no activity.
        assertFalse(c.shouldOverrideUrlLoading(a.webView, HOME + "news"));
        assertTrue(c.shouldOverrideUrlLoading(a.webView, "about:blank"));
        assertEquals(HOME + "news", web(a).getLastLoadedUrl());
        assertNull(shadowOf(a).getNextStartedActivity());
        // From here startActivity throws ActivityNotFoundException when no activity resolves,
        // which is true for every link, so each link shows its own toast.
        shadowOf(a.getApplication()).checkActivities(true);
        for (String[] link : links) {
            assertTrue(link[0], c.shouldOverrideUrlLoading(a.webView, link[0]));
            assertEquals(link[3], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void downloadGoesToAppForItsTypeElseToBrowser() throws Exception {
        Facebook69564 a = start(null);
        DownloadListener download = web(a).getDownloadListener();
        // The arguments are URL, user agent, content disposition, MIME type and length. With
        // activity checks off, the typed view intent starts as it is.
        download.onDownloadStart(HOME + "a.pdf", "", "", "application/pdf", 10);
        assertView(a, HOME + "a.pdf", "application/pdf");
        // Only a browser for plain http view intents is registered and activity checks are on, so
        // the typed intent could not start. The expected result is a view intent for the URL with
        // no type.
        ComponentName browser = new ComponentName("org.example", "org.example.Browser");
        IntentFilter filter = new IntentFilter(ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        shadowOf(a.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(a.getPackageManager()).addIntentFilterForActivity(browser, filter);
        shadowOf(a.getApplication()).checkActivities(true);
        download.onDownloadStart(HOME + "a.bin", "", "", "x-norrovel/unknown", 10);
        assertView(a, HOME + "a.bin", null);
    }

    @Test
    public void loadErrorOfCurrentPageOffersRetry() {
        Facebook69564 a = start(null);
        client(a).onPageStarted(a.webView, HOME, null);
        // An error for a resource other than the page being loaded shows no dialog.
        client(a).onReceivedError(a.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", HOME + "ad.js");
        assertNull(ShadowDialog.getLatestDialog());
        // Retry reloads HOME, the page that failed; the negative button leaves about:blank loaded.
        click(fail(a), AlertDialog.BUTTON_POSITIVE);
        assertEquals(HOME, web(a).getLastLoadedUrl());
        click(fail(a), AlertDialog.BUTTON_NEGATIVE);
        assertEquals("about:blank", web(a).getLastLoadedUrl());
    }

    private static AlertDialog fail(Facebook69564 a) {
        // An error for the current page replaces it with about:blank and shows a retry dialog.
        client(a).onReceivedError(a.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", HOME);
        assertEquals("about:blank", web(a).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling runs the dismissal that the button click posts, before the dialog is checked.
        idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void backWalksHistoryBeforeLeaving() {
        Facebook69564 a = start(null);
        web(a).pushEntryToHistory(HOME);
        web(a).pushEntryToHistory(HOME + "news");
        // With two entries, back goes to the earlier one and the screen stays open.
        back(a);
        assertEquals(1, web(a).getGoBackInvocations());
        assertEquals(HOME, a.webView.getUrl());
        assertFalse(a.isFinishing());
        // With no earlier entry left, back does not call goBack and finishes the screen.
        back(a);
        assertEquals(1, web(a).getGoBackInvocations());
        assertTrue(a.isFinishing());
        Facebook69564 gone = start(null);
        // Returning true tells the WebView that the lost render process was handled, so the app is
        // not killed. Back then finishes the screen.
        assertTrue(client(gone).onRenderProcessGone(gone.webView, null));
        back(gone);
        assertTrue(gone.isFinishing());
    }

    @Test
    public void locationRequestIsDenied() {
        Facebook69564 a = start(null);
        StringBuilder answers = new StringBuilder();
        // The callback gets origin, allow and retain. The test expects the origin with allow and
        // retain both false, and no runtime permission request.
        web(a).getWebChromeClient().onGeolocationPermissionsShowPrompt(HOME, (o, allow, keep) -> answers.append(o + allow + keep));
        assertEquals(HOME + "falsefalse", answers.toString());
        assertNull(shadowOf(a).getLastRequestedPermission());
    }

    private static Intent intent(String page) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Facebook69564.class);
        return page == null ? intent : intent.putExtra("norrovel.com.NAVIGATION_PAGE", page);
    }

    private static Facebook69564 start(String page) {
        Facebook69564 a = Robolectric.buildActivity(Facebook69564.class, intent(page)).setup().get();
        idle();
        return a;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ShadowWebView web(Facebook69564 a) {
        return shadowOf(a.webView);
    }

    private static WebViewClient client(Facebook69564 a) {
        return web(a).getWebViewClient();
    }

    private static void assertView(Activity a, String url, String type) {
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
        assertEquals(type, started.getType());
    }

    private static void back(Activity a) {
        // Down then up is sent, as in a real press, because Activity acts on the back key when it
        // is released.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}

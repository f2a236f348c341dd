/*
 * Runs the news screen Rss98879 and its detail screen against a feed served by a LocalServer. The
 * tests check what the content provider stores under RssContract, what the list shows and which
 * intents leave the screen. settle waits through Host until the channel has a last_update and the
 * list holds the expected count, then checks that the stored items match and the refresh indicator
 * is gone. The cases cover fetching on open, the five-minute refresh rule, item clicks and
 * sharing, broken feeds, date parsing and Atom feeds.
 */
package norrovel.com;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.Locale;

/** The news screen on a feed that a LocalServer answers, and the rules it rests on. */
@RunWith(RobolectricTestRunner.class)
public class FeedScreenTest {
    /**
     * H plus "feed.xml" is the channel link the screen stores on first open; item links are H plus
     * the post number.
     */
    private static final String H = "http://norrovel.com/";
    /**
     * Epoch milliseconds that every form of the same instant in datesParseAsFeedsGiveThem must
     * parse to.
     */
    private static final long DEC15 = Instant.parse("2026-12-15T10:00:00Z").toEpochMilli();
    /**
     * The format of the channel's last_update column, as makeStale writes it and currentTimestamp
     * gives it.
     */
    private static final SimpleDateFormat STAMP = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    private static final Uri CHANNELS = RssContract.Channels.CONTENT_URI, ITEMS = RssContract.Items.CONTENT_URI;
    private final Application app = RuntimeEnvironment.getApplication();
    private final Host host = new Host();

    /** Posts 1..n after more, the oldest first; post i of 1i Dec 2026. */
    private static String rss(int n, String more) {
        StringBuilder items = new StringBuilder(more);
        for (int i = 1; i <= n; i++) {
            // The day is "1" followed by i, so i = 2 gives day 12; i must stay at 9 or below for a
            // valid day.
            items.append("<item><title>Post " + i + "</title><link>" + H + i + "</link><description>Text " + i
                + "</description><pubDate>1" + i + " Dec 2026 10:00:00 +0000</pubDate></item>");
        }
        return "<rss version=\"2.0\"><channel>" + items + "</channel></rss>";
    }

    /** Items that feeds give: a description alone, empty links, another namespace's title. */
    private static final String ODD = "<item><description>Only text</description></item><item><title>E1</title><link></link></item>"
        + "<item><title>E2</title><link/></item><item xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\"><title>Episode 5</title>"
        + "<itunes:title>Ep 5</itunes:title><itunes:summary>Sum</itunes:summary><pubDate>01 Jan 2099 10:00:00 +0000</pubDate></item>";

    private static LocalServer serve(String feed) throws Exception {
        return new LocalServer().page("/feed.xml", "application/rss+xml", feed);
    }

    private static <T extends Activity> T open(Class<T> cls, Intent... intent) {
        // setup runs create, start, resume and visible, so the screen has already begun its fetch
        // when open returns; with no intent given, null is passed.
        return Robolectric.buildActivity(cls, intent.length > 0 ? intent[0] : null).setup().get();
    }

    private static int progress(Activity a) {
        return a.findViewById(R.id.progress).getVisibility();
    }

    /** The number of rows, then the columns of the first. */
    private String rows(Uri uri, String... columns) {
        // The cursor is closed by try-with-resources even when an assertion fails.
        try (Cursor c = app.getContentResolver().query(uri, columns, null, null, null)) {
            // One channel queried for link gives "1|<link>"; with no rows the result is just "0".
            String out = "" + c.getCount();
            for (int i = 0; c.moveToFirst() && i < columns.length; i++) {
                out += "|" + c.getString(i);
            }
            return out;
        }
    }

    /** Runs the fetch to its end: count items listed and stored, the refresh over. */
    private void settle(Activity a, int count) throws Exception {
        // Both the stored stamp and the adapter count must reach their end state before the rows
        // and the refresh indicator are checked.
        assertTrue(host.until(() -> !"1|".equals(rows(CHANNELS, "last_update")) && ((RecyclerView) a.findViewById(R.id.list)).getAdapter().getItemCount() == count));
        assertEquals("" + count, rows(ITEMS));
        assertEquals(View.GONE, progress(a));
        // A null action view on refreshItem means the refreshing state was cleared from the menu
        // item.
        assertNull(MenuItemCompat.getActionView(ReflectionHelpers.getField(a, "refreshItem")));
    }

    private void makeStale() {
        ContentValues v = new ContentValues();
        // Backdates last_update by 600000 ms, ten minutes, past the five-minute limit, so the next
        // open fetches again.
        v.put("last_update", STAMP.format(new Date(System.currentTimeMillis() - 600000)));
        app.getContentResolver().update(CHANNELS, v, null, null);
    }

    private static View row(Activity a, int i) {
        // Only rows the RecyclerView has laid out have a holder, so i must be a laid-out position
        // or this throws a NullPointerException.
        return ((RecyclerView) a.findViewById(R.id.list)).findViewHolderForAdapterPosition(i).itemView;
    }

    private static String title(Activity a, int i) {
        return ((TextView) row(a, i).findViewById(R.id.title)).getText().toString();
    }

    private static ShadowWebView web(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.detailWebView));
    }

    private static boolean up(Activity a) {
        // Up is shown only when the DISPLAY_HOME_AS_UP bit is set in the action bar's options.
        return (((AppCompatActivity) a).getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0;
    }

    private Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void openingFetchesTheFeedAndListsItNewestFirst() throws Exception {
        try (LocalServer server = serve(rss(2, ""))) {
            Rss98879 a = open(Rss98879.class);
            // The channel row exists as soon as the screen opens, before the fetch completes.
            assertEquals("1|" + H + "feed.xml", rows(CHANNELS, "link"));
            // Opening starts RssService; peek leaves the intent for settle's until to deliver.
            assertEquals(RssService.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
            assertEquals(View.VISIBLE, progress(a));
            settle(a, 2);
            assertEquals("Post 2", title(a, 0));
            assertEquals("Post 1", title(a, 1));
            // rows gives "1|<stamp>", so substring(2) drops the count and the bar before parsing.
            assertNotNull(DateParser.parse(rows(CHANNELS, "last_update").substring(2)));
        }
    }

    @Test
    public void fetchesAgainAfterFiveMinutesOrOnRefreshAndAddsEntriesOnce() throws Exception {
        try (LocalServer server = serve(rss(2, ODD))) {
            // The first open fetches all 6 items: 2 posts plus the 4 odd ones.
            settle(open(Rss98879.class), 6);
            Rss98879 a = open(Rss98879.class);
            // Reopening within five minutes starts no service; getNextStartedService also removes
            // any intent it finds, unlike peek.
            assertNull(shadowOf(app).getNextStartedService());
            assertEquals(View.GONE, progress(a));
            // The list still fills from the stored items, with no fetch.
            settle(a, 6);

            makeStale();
            a = open(Rss98879.class);
            assertNotNull(shadowOf(app).peekNextStartedService());
            settle(a, 6);

            // The refreshed feed adds Post 3 and repeats the rest, so the list grows by one to 7
            // and known items are not stored twice.
            server.page("/feed.xml", "application/rss+xml", rss(3, ODD));
            shadowOf(a).clickMenuItem(R.id.refresh);
            assertNotNull(shadowOf(app).peekNextStartedService());
            settle(a, 7);
            assertEquals("Episode 5", title(a, 0));
        }
    }

    @Test
    public void anItemOpensItsContentOrLinkAndIsShared() throws Exception {
        String bare = "<item><title>Bare</title><pubDate>20 Dec 2026 10:00:00 +0000</pubDate></item>";
        try (LocalServer server = serve(rss(1, bare))) {
            Rss98879 a = open(Rss98879.class);
            // Bare's pubDate is later than Post 1's, so Bare is row 0 and Post 1 is row 1.
            settle(a, 2);
            row(a, 1).performClick();
            Intent intent = nextActivity();
            assertEquals(RssDetailActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(1, intent.getIntExtra("POSITION", -1));
            // Compared as "1|<id>", so the single channel's _id must equal CHANNELID.
            assertEquals(rows(CHANNELS, "_id"), "1|" + intent.getLongExtra("CHANNELID", -1));
            assertFalse(intent.getBooleanExtra("OPEN_LINK_IN_APP", true));
            Activity detail = open(RssDetailActivity.class, intent);
            assertTrue(up(detail));
            // Up goes to the feed screen; carrying it out (navigateUpTo) is the activity manager's part, which Robolectric leaves out
            assertTrue(shadowOf(detail).clickMenuItem(android.R.id.home));
            assertEquals(Rss98879.class.getName(), ((AppCompatActivity) detail).getSupportParentActivityIntent().getComponent().getClassName());
            assertEquals("Post 1", detail.getTitle().toString());
            // Without in-app links, the detail renders the description as HTML with the item link
            // as its base URL.
            assertEquals("Text 1", web(detail).getLastLoadDataWithBaseURL().data);
            assertEquals(H + 1, web(detail).getLastLoadDataWithBaseURL().baseUrl);
            // Reopened without UP_INTENT and with in-app links, the detail loads the item link
            // itself and shows no Up.
            intent.removeExtra("UP_INTENT");
            detail = open(RssDetailActivity.class, intent.putExtra("OPEN_LINK_IN_APP", true));
            assertEquals(H + 1, web(detail).getLastLoadedUrl());
            assertFalse(up(detail));

            // The share text is the title alone when there is no link, otherwise "title: link".
            String[] shared = {"Bare", "Post 1: " + H + 1};
            for (int i = 0; i < 2; i++) {
                row(a, i).findViewById(R.id.share).performClick();
                Intent chooser = nextActivity();
                assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
                // The chooser wraps the text intent in EXTRA_INTENT.
                assertEquals(shared[i], ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
            }
        }
    }

    /** RSSActivityBase's browser branch, which Rss98879 does not take. */
    public static class BrowserFeed extends Rss98879 {
        @Override
        protected LinkAction getLinkAction() {
            return LinkAction.OPEN_LINK_IN_BROWSER;
        }
    }

    @Test
    public void aBrowserLinkActionViewsTheLinkOrToasts() throws Exception {
        try (LocalServer server = serve(rss(2, ""))) {
            BrowserFeed a = open(BrowserFeed.class);
            settle(a, 2);
            row(a, 0).performClick();
            // Row 0 is Post 2, the newest, so its link is the one viewed.
            Intent view = nextActivity();
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(H + 2, view.getDataString());

            // With checkActivities on, startActivity throws ActivityNotFoundException when nothing
            // resolves the intent, and the screen shows error_loading_url instead.
            shadowOf(app).checkActivities(true);
            row(a, 0).performClick();
            assertNull(nextActivity());
            assertEquals(app.getString(R.string.error_loading_url), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void aMissingOrBrokenFeedStillEndsTheRefresh() throws Exception {
        // No page is registered for the feed, yet settle with 0 proves the refresh indicator still
        // ends.
        try (LocalServer server = new LocalServer()) {
            Rss98879 a = open(Rss98879.class);
            assertEquals(View.VISIBLE, progress(a));
            settle(a, 0);

            // A cut-off document fails to parse partway, and no item is stored from it.
            server.page("/feed.xml", "application/rss+xml", "<rss><channel><item><title>Cut</ti");
            // Backdating makes the reopened screen fetch the broken feed.
            makeStale();
            a = open(Rss98879.class);
            assertEquals(View.VISIBLE, progress(a));
            settle(a, 0);
        }
    }

    private static long at(String date) {
        return DateParser.parse(date).getTime();
    }

    @Test
    public void datesParseAsFeedsGiveThem() {
        assertEquals(DEC15, at("Tue, 15 Dec 2026 10:00:00 +0000"));
        assertEquals(DEC15, at("Tue, 15 Dec 2026 10:00:00 GMT"));
        assertEquals(DEC15, at("2026-12-15T10:00:00Z"));
        assertEquals(DEC15, at("2026-12-15T11:00:00+01:00"));
        // Fractions finer than milliseconds are cut, not rounded: .250999 gives 250 ms.
        assertEquals(DEC15 + 250, at("2026-12-15T10:00:00.250999Z"));
        // ".5" is half a second, 500 ms, and the +01:00 offset moves 11:00 back to 10:00 UTC.
        assertEquals(DEC15 + 500, at("2026-12-15T11:00:00.5+01:00"));
        // Minutes without seconds parse too: 09:15Z is 45 minutes, 2700000 ms, before 10:00Z.
        assertEquals(DEC15 - 2700000, at("2026-12-15T09:15Z"));
        assertEquals(DEC15 - 2700000, at("2026-12-15T11:15+02:00"));
        assertNull(DateParser.parse("yesterday"));
        // currentTimestamp uses the STAMP format, so formatting its parse gives back the same
        // text.
        String now = DateParser.currentTimestamp();
        assertEquals(now, STAMP.format(DateParser.parse(now)));
    }

    @Test
    public void anAtomFeedKeepsItsMediaAndAChannelItsUri() throws Exception {
        String atom = "<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:media=\"http://search.yahoo.com/mrss/\">"
            + "<link href=\"" + H + "\"/><entry><title>Episode</title><link rel=\"alternate\" href=\"" + H + "e\"/><link rel=\"enclosure\" href=\""
            + H + "e.mp3\"/><summary>Short</summary><content type=\"html\">&lt;p&gt;Long</content><updated>2026-12-15T10:00:00Z</updated>"
            + "<media:group><media:title>Clip</media:title><media:content url=\"" + H + "e.mp4\"/><media:thumbnail url=\"" + H + "e.jpg\"/>"
            + "</media:group></entry></feed>";
        try (LocalServer server = new LocalServer().page("/feed.xml", "application/atom+xml", atom)) {
            settle(open(Rss98879.class), 1);
            // pubdate is stored as epoch millis, summary and content are kept apart, and the
            // escaped content is stored as "<p>Long". thumb comes from the media thumbnail and
            // media_link from the enclosure link.
            assertEquals("1|Episode|" + H + "e|" + H + "e.mp3|" + H + "e.jpg|Short|<p>Long|" + DEC15,
                rows(ITEMS, "title", "link", "media_link", "thumb", "summary", "content", "pubdate"));
            // Inserting a link that is already stored returns the existing channel's Uri instead
            // of creating a second row.
            ContentValues again = new ContentValues();
            again.put("link", H + "feed.xml");
            assertEquals(CHANNELS + "/" + rows(CHANNELS, "_id").substring(2),
                app.getContentResolver().insert(CHANNELS, again).toString());
        }
    }
}

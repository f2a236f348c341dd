/*
 * Runs one feed refresh per intent on the IntentService worker thread: it downloads the URL,
 * parses items or entries into item rows, and inserts the new ones under the given channel.
 * Failures of the fetch, parse or store are printed and swallowed. MEDIA_SUPPORT decides whether
 * enclosure and thumbnail URLs are kept.
 */
package norrovel.com;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fetches a channel's feed (RSS 2.0 or Atom) and stores the entries that the channel doesn't hold yet.
 * FEED_STARTING is broadcast before the fetch, FEED_PROCESSED after it, whatever its outcome.
 */
public class RssService extends IntentService {

	/**
	 * Media RSS, whose title, description and content describe an entry's media, not the entry.
	 */
	private static final String MEDIA_RSS = "http://search.yahoo.com/mrss/";

	/**
	 * Atom, whose elements give an entry's own title and summary as RSS 2.0's elements without a namespace do.
	 */
	private static final String ATOM = "http://www.w3.org/2005/Atom";

	public RssService() {
		super(RssService.class.getSimpleName());
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String url = intent.getStringExtra("URL");
		// -1 when CHANNEL_ID is missing; entries are then stored under channel -1.
		long channelId = intent.getLongExtra("CHANNEL_ID", -1);
		boolean mediaSupport = intent.getBooleanExtra("MEDIA_SUPPORT", false);

		Intent starting = new Intent("norrovel.com.intent.action.FEED_STARTING");
		starting.addCategory(Intent.CATEGORY_DEFAULT);
		starting.putExtra("URL", url);
		// A global broadcast, not a LocalBroadcastManager one, carrying the URL so listeners can
		// tell feeds apart.
		this.sendBroadcast(starting);

		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Integer division keeps only 2xx: 200 and 204 give 2 and pass, while 304 or 404
				// give 3 or 4 and throw.
				if (connection.getResponseCode() / 100 != 2) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				InputStream in = connection.getInputStream();
				// Storing starts only after the whole feed has parsed, so a parse error stores
				// nothing.
				this.store(channelId, RssService.parse(in, mediaSupport));
			} finally {
				connection.disconnect();
			}
		} catch (IOException | XmlPullParserException | RuntimeException e) {
			e.printStackTrace();
		}

		Intent processed = new Intent("norrovel.com.intent.action.FEED_PROCESSED");
		processed.addCategory(Intent.CATEGORY_DEFAULT);
		processed.putExtra("URL", url);
		processed.putExtra("STARTING", false);
		this.sendBroadcast(processed);
	}

	/**
	 * The entries of an RSS 2.0 or Atom feed, as item rows without their channel.
	 */
	static List<ContentValues> parse(InputStream in, boolean mediaSupport) throws XmlPullParserException, IOException {
		List<ContentValues> entries = new ArrayList<>();
		XmlPullParser parser = Xml.newPullParser();
		// A null encoding lets the parser detect it from the document.
		parser.setInput(in, null);
		ContentValues entry = null;
		// One pass over events; entry is non-null only between an item or entry start tag and its
		// end tag.
		for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			String name = parser.getName();
			// Checked before the START_TAG filter because it fires on END_TAG; it closes an entry
			// only when one is open.
			if (event == XmlPullParser.END_TAG && entry != null && (name.equals("item") || name.equals("entry"))) {
				entries.add(entry);
				entry = null;
			}
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			if (name.equals("item") || name.equals("entry")) {
				entry = new ContentValues();
			} else if (entry == null) {
				// Tags outside any item, such as the channel's own title or link, are skipped.
				continue;
			} else if (name.equals("link")) {
				// An RSS 2.0 link carries its URL as text; an Atom link carries it in href, with
				// rel giving its role.
				String href = parser.getAttributeValue(null, "href");
				String rel = parser.getAttributeValue(null, "rel");
				if (href == null) {
					entry.put("link", parser.nextText().trim());
				} else if ("enclosure".equals(rel)) {
					// An Atom enclosure link is a media URL, like an RSS enclosure element.
					RssService.putMedia(entry, mediaSupport, "media_link", href);
				} else if (rel == null || rel.equals("alternate")) {
					// Any other rel value, such as self, is ignored.
					entry.put("link", href);
				}
			} else if (name.equals("enclosure")) {
				RssService.putMedia(entry, mediaSupport, "media_link", parser.getAttributeValue(null, "url"));
			} else if (name.equals("thumbnail")) {
				// Matched by local name before the namespace checks, so media:thumbnail is kept
				// while other Media RSS elements are skipped.
				RssService.putMedia(entry, mediaSupport, "thumb", parser.getAttributeValue(null, "url"));
			} else if (RssService.MEDIA_RSS.equals(parser.getNamespace())) {
				// Checked before the title and content branches, so media:title or media:content
				// never reaches them.
				continue;
			} else if (!TextUtils.isEmpty(parser.getNamespace()) && !RssService.ATOM.equals(parser.getNamespace())
				&& (name.equals("title") || name.equals("description") || name.equals("summary"))) {
				// another namespace's title or summary (itunes:title, ...) doesn't replace the entry's own
				continue;
			} else if (name.equals("title")) {
				// nextText consumes through the element's end tag, so the loop resumes after it.
				entry.put("title", parser.nextText().trim());
			} else if (name.equals("description") || name.equals("summary")) {
				// description and summary fill both columns, and a later one overwrites an earlier
				// one.
				String text = parser.nextText().trim();
				entry.put("summary", text);
				entry.put("description", text);
			} else if (name.equals("encoded") || name.equals("content")) {
				// content:encoded arrives as encoded; the namespace check above covers only title,
				// description and summary, so it isn't skipped.
				entry.put("content", parser.nextText().trim());
			} else if ((name.equals("pubDate") || name.equals("published") || name.equals("updated") || name.equals("date"))
				&& !entry.containsKey("pubdate")) {
				// The first date that parses wins; a null from DateParser leaves pubdate unset, so
				// a later date element can still supply it.
				Date date = DateParser.parse(parser.nextText());
				if (date != null) {
					entry.put("pubdate", date.getTime());
				}
			}
		}
		return entries;
	}

	private static void putMedia(ContentValues entry, boolean mediaSupport, String column, String url) {
		// Without media support, or when the attribute is missing, the column stays unset.
		if (mediaSupport && url != null) {
			entry.put(column, url);
		}
	}

	/**
	 * Adds the entries that the channel doesn't hold yet: matched on their link, else (without one) on their title,
	 * else on their description.
	 */
	private void store(long channelId, List<ContentValues> entries) {
		ContentResolver cr = this.getContentResolver();
		// One time for the whole batch: every undated entry gets it, and _id then orders them.
		long now = System.currentTimeMillis();
		for (ContentValues entry : entries) {
			// An empty link counts as missing: an entry with an empty link and a title is matched
			// on its title.
			String key = !TextUtils.isEmpty(entry.getAsString("link")) ? "link" : !TextUtils.isEmpty(entry.getAsString("title")) ? "title" : "description";
			Cursor cursor = cr.query(RssContract.Items.CONTENT_URI, new String[] {"_id"}, "channel_id = ? AND " + key + " = ?",
				new String[] {Long.toString(channelId), String.valueOf(entry.getAsString(key))}, null);
			// Each lookup runs after the previous entry's insert, so an entry repeated within one
			// feed is stored once.
			boolean stored = cursor != null && cursor.getCount() > 0;
			if (cursor != null) {
				cursor.close();
			}
			if (stored) {
				continue;
			}
			entry.put("channel_id", channelId);
			if (!entry.containsKey("link")) {
				// an entry without a link is stored with an empty one, as the screen reads it
				entry.put("link", "");
			}
			if (!entry.containsKey("pubdate")) {
				entry.put("pubdate", now);
			}
			if (!entry.containsKey("content")) {
				// An entry without content then shows its description on the detail screen.
				entry.put("content", entry.getAsString("description"));
			}
			// The provider notifies the items URI, so open item lists reload.
			cr.insert(RssContract.Items.CONTENT_URI, entry);
		}
	}
}

/*
 * Parses a VAST XML string once, in the constructor, with Android's pull parser. It walks VAST,
 * then Ad, then InLine or Wrapper, then Creatives, Creative and Linear, plus Extensions, and
 * stores what it finds in instance fields. Most read methods are entered on their element's start
 * tag and return on its matching end tag, so each caller's loop can go on with the next sibling.
 * Getters that return one value give the parent parser's value when this one's is unset (null or
 * 0). List getters return this parser's entries followed by the parent's, one level after another
 * up the chain set by setParentParser.
 */
package jp.co.privonia.gnadsdk.internal.videoplayer;

import android.content.Context;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.privonia.gnadsdk.common.GNAdLogger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class GNSVastXmlParser {
	
	/**
	 * One Tracking element: its event name is mapped to a position in eventNames, and its optional
	 * offset attribute is kept as raw text and converted only when a getter asks for it.
	 */
	public class Tracking {

		/**
		 * Positions in this array are the event numbers used across the class; "progress" is at
		 * index 12, the number the progress-tracking getters compare against.
		 */
		public final String[] eventNames = { "finalReturn", "impression", "start", "firstQuartile", "midpoint", "thirdQuartile", "complete", "mute", "unmute", "pause", "resume", "fullscreen", "progress", "creativeView" };

		private int eventIndex   = -1;
		private String offset    = null;
		private String url       = null;
		private boolean finished = false;

		/**
		 * A null or unlisted event name matches no entry and gives index -1. As an inner class,
		 * each Tracking is tied to the parser that created it and logs through that parser's
		 * logger.
		 */
		public Tracking(String event, String url) {
			this.eventIndex = indexOfEvent(event);
			this.url = url;
			
			logger.debug_i(TAG, "VAST tracking url [" + event + ", " + eventIndex + "]: " + this.url);
		}

		public void setFinished(boolean finished) {
			this.finished = finished;
		}

		public void setOffset(String offset) {
			this.offset = offset;
		}

		/**
		 * Removes every '%' and parses the rest, so "25%" gives 25. A lone "%" or an offset with
		 * no '%' gives 0, and text such as "12.5%" makes parseInt throw NumberFormatException.
		 */
		public int getPercentOffset() {
			if (offset != null && offset.indexOf("%") > -1 && offset.length() >= 2) {
				return Integer.parseInt(offset.replace("%", ""));
			}
			else {
				return 0;
			}
		}

		public boolean isFinished() {
			return this.finished;
		}

		public String getUrl() {
			return url;
		}

		private int indexOfEvent(String name) {
			for (int i=0; i<eventNames.length; i++) {
				if (eventNames[i].equals(name)) {
					return i;
				}
			}
			return -1;
		}

		/**
		 * Only offsets with a colon and at least 8 characters are read as clock times; percent
		 * offsets and null give 0. For example, "00:01:05" gives (0*3600 + 1*60 + 5) * 1000 =
		 * 65000.
		 */
		public int getTimeOffsetMillis() {

			if (offset != null && offset.indexOf(":") > -1 && offset.length() >= 8) {

				String fmt = "HH:mm:ss";

				// Exactly 12 characters with a dot, such as "00:00:10.250", selects the
				// millisecond pattern. The sum below still uses whole seconds only, so that
				// example gives 10000.
				if (offset.indexOf(".") > -1 && offset.length() == 12) {
					fmt = "HH:mm:ss.SSS";
				}

				SimpleDateFormat sdf = new SimpleDateFormat(fmt);

				try {
					Date offsetDate = sdf.parse(offset);
					Calendar offsetCal = Calendar.getInstance();
					offsetCal.setTime(offsetDate);

					return (offsetCal.get(Calendar.HOUR_OF_DAY) * 3600 + offsetCal.get(Calendar.MINUTE) * 60 + offsetCal.get(Calendar.SECOND)) * 1000;
				}
				catch (ParseException e) {
					// A failed parse is printed and counted as offset 0, so the progress getters,
					// which need a value above 0, leave that tracking out.
					e.printStackTrace();
					return 0;
				}
			}
			return 0;
		}

		public int getEventIndex() {
			return eventIndex;
		}
	}

	private static final String TAG = "GNSVastXmlParser";

	private static final String VAST_TAG                   = "VAST";
	private static final String VAST_AD_TAG                = "Ad";
	private static final String VAST_INLINE_TAG            = "InLine";
	private static final String VAST_WRAPPER_TAG           = "Wrapper";
	private static final String VAST_CREATIVES_TAG         = "Creatives";
	private static final String VAST_CREATIVE_TAG          = "Creative";
	private static final String VAST_LINEAR_TAG            = "Linear";
	private static final String VAST_SKIPOFFSET_ATTR       = "skipoffset";
	private static final String VAST_ENDCARDS_TAG          = "EndCards";
	private static final String VAST_ENDCARD_TAG           = "EndCard";
	private static final String VAST_ENDCARD_RESOURCE_TAG  = "EndCardResource";
	private static final String VAST_EXTENSIONS_TAG        = "Extensions";
	private static final String VAST_EXTENSION_TAG         = "Extension";
	private static final String VAST_INVIEW_RATIO_TAG      = "InviewRatio";
	private static final String VAST_OUTVIEW_RATIO_TAG     = "OutviewRatio";
	private static final String VAST_ERROR_TAG             = "Error";
	private static final String VAST_IMPRESSION_TAG        = "Impression";
	private static final String VAST_DURATION_TAG          = "Duration";
	private static final String VAST_TRACKING_EVENTS_TAG   = "TrackingEvents";
	private static final String VAST_TRACKING_EVENT_TAG    = "Tracking";
	private static final String VAST_TRACKING_EVENT_ATTR   = "event";
	private static final String VAST_TRACKING_OFFSET_ATTR  = "offset";
	private static final String VAST_MEDIAFILES_TAG        = "MediaFiles";
	private static final String VAST_MEDIAFILE_TAG         = "MediaFile";
	private static final String VAST_MEDIAFILE_ATTR_TYPE   = "type";
	private static final String VAST_MEDIAFILE_ATTR_HEIGHT = "height";
	private static final String VAST_MEDIAFILE_ATTR_WIDTH  = "width";
	private static final String VAST_VIDEO_CLICKS_TAG      = "VideoClicks";
	private static final String VAST_ENDCLICK_THROUGH_TAG  = "ClickThrough";
	private static final String VAST_CLICK_TRACKING_TAG    = "ClickTracking";
	private static final String VAST_VAST_AD_TAG_URI_TAG   = "VASTAdTagURI";

	private final GNAdLogger logger = GNAdLogger.getInstance();

	/**
	 * Set while parsing and read by the getters below; where this parser leaves a field unset, the
	 * getters fall back to the parent parser.
	 */
	private String clickThroughUrl        = null;
	private String duration               = null;
	private String mediaFileUrl           = null;
	private String endCardUrl             = null;
    private String endCardResourceUrl     = null;

	private String adTagUri               = null;
	private int mediaFileHeight          = 0;
	private int mediaFileWidth           = 0;
	/**
	 * Holds the Linear skipoffset as a percent, or -1 for a clock-time value. It stays 0 when no
	 * Linear carries the attribute.
	 */
	private int skipOffset;

	private float inviewRatio             = 0f;
	private float outviewRatio            = 0f;

	/**
	 * Filled from TrackingEvents found under Linear and directly under Wrapper, in document order.
	 */
	private List<Tracking> trackings      = new ArrayList<>();
	private List<String> errorUrls        = new ArrayList<>();
	private List<String> impressionUrls   = new ArrayList<>();
	private List<String> clickTrackingUrls = new ArrayList<>();

	/**
	 * Set only when an Ad contains a Wrapper element.
	 */
	private volatile boolean wrapped;
	/**
	 * Every getter that falls back recurses through this link, so the chain of parents must end in
	 * a parser whose parent is null.
	 */
	private volatile GNSVastXmlParser parentParser;

	/**
	 * コンストラクタ
	 * @param context
	 * @param xml_content
	 * @param requestId
	 */
	public GNSVastXmlParser(final Context context, final String xml_content, int requestId) {
		// Any exception from parsing is caught here and only logged, including
		// NumberFormatException from numeric fields. Fields filled before the failure keep their
		// values, and a caller can only see the failure as getters returning unset values.
		try {
			parseXml(xml_content);
		}
		catch (Exception e) {
			logger.debug_e(TAG, "Error parsing VAST XML");
		}
	}

	/**
	 * VASTのAdタグのパースを行う
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void readAd(final XmlPullParser parser) throws XmlPullParserException,
			IOException {
		// Fails with XmlPullParserException unless the parser is on an Ad start tag. Both InLine
		// and Wrapper are checked for each child, so one Ad may feed both.
		parser.require(XmlPullParser.START_TAG, null, VAST_AD_TAG);

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

			logger.debug_i(TAG, "readAd name=" + name);

			if (name.equals(VAST_INLINE_TAG)) {
				logger.debug_i(TAG, "VAST file contains inline ad information.");
				readInLine(parser);
			}
			if (name.equals(VAST_WRAPPER_TAG)) {
				logger.debug_i(TAG, "VAST file contains wrapped ad information.");
				wrapped = true;
				readWrapper(parser);
			}
		}
	}

	/**
	 * VASTのCreativeタグのパースを行う
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void readCreative(final XmlPullParser parser) throws XmlPullParserException,
			IOException {
		parser.require(XmlPullParser.START_TAG, null, VAST_CREATIVE_TAG);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();

            // Only Linear is read; any other creative type, such as companions, is skipped
            // together with its children.
            if (name != null && name.equals(VAST_LINEAR_TAG)) {

                // Attributes have to be read here, while the parser is still on the Linear start
                // tag; readLinear moves past it.
                String skipOffsetVal = parser.getAttributeValue(null, VAST_SKIPOFFSET_ATTR);

                if (skipOffsetVal != null && skipOffsetVal.indexOf(":") < 0) { // Searching for % in value
                    // A value without a colon is taken as a percent, and its last character is
                    // dropped: "25%" gives 25. A missing attribute leaves the previous skipOffset
                    // unchanged.
                    skipOffset = Integer.parseInt(skipOffsetVal.substring(0, skipOffsetVal.length() - 1));
                    logger.debug_i(TAG, "Linear skipoffset is " + skipOffset + " [%]");
                }
                else if (skipOffsetVal != null && skipOffsetVal.indexOf(":") >= 0) { // Time format in skipOffset is not supported
                    skipOffset = -1;
                    logger.debug_w(TAG, "Absolute time value ignored for skipOffset in VAST xml. Only percentage values will pe parsed.");
                }

                readLinear(parser);
            }
			else {
				skipElement(parser);
			}
		}
	}

	/**
	 * VASTのCreativesタグのパースを行う
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void readCreatives(final XmlPullParser parser) throws XmlPullParserException,
			IOException {
		// Each Creative child is read in turn, so a later Linear overwrites single-valued fields
		// such as duration and adds to the lists.
		parser.require(XmlPullParser.START_TAG, null, VAST_CREATIVES_TAG);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name != null && name.equals(VAST_CREATIVE_TAG)) {
				readCreative(parser);
			}
			else {
				skipElement(parser);
			}
		}
	}

	/**
	 * VASTのEndCardタグのパースを行う
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void readEndCards(final XmlPullParser parser) throws XmlPullParserException, IOException {
		logger.debug_i(TAG, "readEndCards");
		// Inside EndCards, a later EndCard or EndCardResource replaces an earlier one, so the last
		// one of each kind wins.
		parser.require(XmlPullParser.START_TAG, null, VAST_ENDCARDS_TAG);

		String name;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			name = parser.getName();
			logger.debug_i(TAG, "readEndCards name=" + name);
			String url = null;
			if (name != null && name.equals(VAST_ENDCARD_TAG)) {
				parser.require(XmlPullParser.START_TAG, null, VAST_ENDCARD_TAG);
				url = readText(parser);
				parser.require(XmlPullParser.END_TAG, null, VAST_ENDCARD_TAG);
				logger.debug_i(TAG, "endCard url: " + url);
				endCardUrl = url;
			} else if (name != null && name.equals(VAST_ENDCARD_RESOURCE_TAG)) {
				parser.require(XmlPullParser.START_TAG, null, VAST_ENDCARD_RESOURCE_TAG);
				url = readText(parser);
				parser.require(XmlPullParser.END_TAG, null, VAST_ENDCARD_RESOURCE_TAG);
				logger.debug_i(TAG, "endCardResource url: " + url);
				endCardResourceUrl = url;
			} else {
				skipElement(parser);
			}
		}
	}

	/**
	 * VASTのExtentionタグのパースを行う
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void readExtension(final XmlPullParser parser) throws XmlPullParserException,
			IOException {
		logger.debug_i(TAG, "readExtension");
		// Extension is the only level that dispatches EndCards and the two ratio elements; they
		// are not looked for anywhere else.
		parser.require(XmlPullParser.START_TAG, null, VAST_EXTENSION_TAG);
		String name;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			name = parser.getName();
			if (name != null && name.equals(VAST_ENDCARDS_TAG)) {
				readEndCards(parser);
			} else if (name != null && name.equals(VAST_INVIEW_RATIO_TAG)) {
				readInviewRatio(parser);
			} else if (name != null && name.equals(VAST_OUTVIEW_RATIO_TAG)) {
				readOutviewRatio(parser);
			} else {
				skipElement(parser);
			}
		}
	}

	/**
	 * VASTのExtentionsタグのパースを行う
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void readExtensions(final XmlPullParser parser) throws XmlPullParserException,
			IOException {

		logger.debug_i(TAG, "readExtensions");

		// Every Extension child is read, so values from a later Extension replace those from an
		// earlier one.
		parser.require(XmlPullParser.START_TAG, null, VAST_EXTENSIONS_TAG);
		String name;
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			name = parser.getName();

			if (name != null && name.equals(VAST_EXTENSION_TAG)) {
				readExtension(parser);
			}
			else {
				skipElement(parser);
			}
		}
	}

	/**
	 * VASTのInLineタグのパースを行う
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void readInLine(final XmlPullParser parser) throws XmlPullParserException, IOException {
		logger.debug_i(TAG, "readInLine");

		// Error and Impression may repeat. Each one whose text is not blank adds one URL, in
		// document order.
		parser.require(XmlPullParser.START_TAG, null, VAST_INLINE_TAG);
		String url;
		String name;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			name = parser.getName();

			logger.debug_i(TAG, "readInLine name=" + name);

			if (name != null && name.equals(VAST_ERROR_TAG)) {
				parser.require(XmlPullParser.START_TAG, null, VAST_ERROR_TAG);
				url = readText(parser);
				// An empty element, blank text included, gives no URL.
				if (!url.isEmpty()) {
			    	errorUrls.add(url);					
				} else {
					logger.debug_e(TAG, "readInLine VAST_ERROR_TAG url is null");
				}
				parser.require(XmlPullParser.END_TAG, null, VAST_ERROR_TAG);
				logger.debug_i(TAG, "Error tracker url: " + url);
			}
			else if (name != null && name.equals(VAST_IMPRESSION_TAG)) {
				logger.debug_i(TAG, "readInLine VAST_IMPRESSION_TAG impressionTrackerUrls.size()=" + impressionUrls.size());

				parser.require(XmlPullParser.START_TAG, null, VAST_IMPRESSION_TAG);
				url = readText(parser);
				if (!url.isEmpty()) {
			    	impressionUrls.add(url);					
				} else {
					logger.debug_e(TAG, "readInLine VAST_IMPRESSION_TAG url is null");
				}
				parser.require(XmlPullParser.END_TAG, null, VAST_IMPRESSION_TAG);
				logger.debug_i(TAG, "Impression tracker url: " + url);
			}
			else if (name != null && name.equals(VAST_CREATIVES_TAG)) {
				readCreatives(parser);
			}
			else if (name != null && name.equals(VAST_EXTENSIONS_TAG)) {
				readExtensions(parser);
			}
			else {
				skipElement(parser);
			}
		}
	}

	/**
	 * VASTのInviewRatioタグのパースを行う
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void readInviewRatio(final XmlPullParser parser) throws XmlPullParserException, IOException {

		logger.debug_i(TAG, "readInviewRatio");

		// The caller has already matched the name, so this check always passes when called from
		// readExtension.
		String name = parser.getName();

		if (name != null && name.equals(VAST_INVIEW_RATIO_TAG)) {
			parser.require(XmlPullParser.START_TAG, null, VAST_INVIEW_RATIO_TAG);
			// Blank text gives parseFloat(""), which throws NumberFormatException and ends the
			// whole parse in the constructor.
			inviewRatio = Float.parseFloat(readText(parser));
			parser.require(XmlPullParser.END_TAG, null, VAST_INVIEW_RATIO_TAG);
			logger.debug_i(TAG, "inviewRatio: " + inviewRatio);
		}
	}

	/**
	 * VASTのLinearタグのパースを行う
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void readLinear(final XmlPullParser parser) throws XmlPullParserException, IOException {

		parser.require(XmlPullParser.START_TAG, null, VAST_LINEAR_TAG);
		logger.debug_i(TAG, "readLinear");
		while (parser.next() != XmlPullParser.END_TAG) {
			// The name is read before the event-type check; for text events it is null and the
			// event is then skipped by the check.
			String name = parser.getName();
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			if (name != null && name.equals(VAST_DURATION_TAG)) {
				parser.require(XmlPullParser.START_TAG, null, VAST_DURATION_TAG);
				// The raw duration text is kept as written; getDurationSeconds converts it later,
				// and the last Duration in the document wins.
				duration = readText(parser);
				parser.require(XmlPullParser.END_TAG, null, VAST_DURATION_TAG);
				logger.debug_i(TAG, "Video duration: " + duration);
			}
			else if (name != null && name.equals(VAST_TRACKING_EVENTS_TAG)) {
				readTrackingEvents(parser);
			}
			else if (name != null && name.equals(VAST_MEDIAFILES_TAG)) {
				readMediaFiles(parser);
			}
			else if (name != null && name.equals(VAST_VIDEO_CLICKS_TAG)) {
				readVideoClicks(parser);
			}
			else {
				skipElement(parser);
			}
		}
	}

	/**
	 * VASTのMediaFilesタグのパースを行う
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void readMediaFiles(final XmlPullParser parser) throws XmlPullParserException,
			IOException {
		// urlExtractCompleted is local, so only the first suitable MediaFile inside this
		// MediaFiles element is kept. A MediaFiles element in a later Linear can still replace it.
		String type = null;
		String url = null;
		boolean urlExtractCompleted = false;

		parser.require(XmlPullParser.START_TAG, null, VAST_MEDIAFILES_TAG);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name != null && name.equals(VAST_MEDIAFILE_TAG)) {
				parser.require(XmlPullParser.START_TAG, null, VAST_MEDIAFILE_TAG);
				// Attributes must be read before readText moves past the start tag. A missing type
				// attribute leaves type null, and type.equals below then throws
				// NullPointerException.
				type = parser.getAttributeValue(null, VAST_MEDIAFILE_ATTR_TYPE);
				// A missing height or width attribute gives parseInt(null), which throws
				// NumberFormatException and ends the parse. The size is kept with the file that is
				// chosen.
				int height = Integer.parseInt(parser
						.getAttributeValue(null, VAST_MEDIAFILE_ATTR_HEIGHT));
				int width = Integer.parseInt(parser
						.getAttributeValue(null, VAST_MEDIAFILE_ATTR_WIDTH));
				url = readText(parser);
				parser.require(XmlPullParser.END_TAG, null, VAST_MEDIAFILE_TAG);

				logger.debug_i(TAG, "Mediafile url: " + url);
				
                // The path must end in ".mp4", before any query string.
                Pattern p = Pattern.compile("\\.mp4(\\?.*)?$");
                Matcher matcher = p.matcher(url);
                // The type must be exactly "video/mp4" and the URL must pass the pattern:
                // "/v/a.mp4?s=1" matches, while "/v/a.mp4.m3u8" does not. Files that fail either
                // test are read but ignored.
                if (type.equals("video/mp4") && matcher.find()) {
                    if(!urlExtractCompleted) {
                        mediaFileUrl = url;
                        mediaFileHeight = height;
                        mediaFileWidth = width;
                        urlExtractCompleted = true;
                    }
                }

			}
			else {
				skipElement(parser);
			}
		}
	}

	/**
	 * VASTのOutviewRatioタグのパースを行う
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void readOutviewRatio(final XmlPullParser parser) throws XmlPullParserException, IOException {
		logger.debug_i(TAG, "readOutviewRatio");
		// Same flow as readInviewRatio: blank text throws NumberFormatException, and the last
		// OutviewRatio read wins.
		String name = parser.getName();
		if (name != null && name.equals(VAST_OUTVIEW_RATIO_TAG)) {
			parser.require(XmlPullParser.START_TAG, null, VAST_OUTVIEW_RATIO_TAG);
			outviewRatio = Float.parseFloat(readText(parser));
			parser.require(XmlPullParser.END_TAG, null, VAST_OUTVIEW_RATIO_TAG);
			logger.debug_i(TAG, "outviewRatio: " + outviewRatio);
		}
	}

	/**
	 * VASTのタグ間のテキストを取得する
	 * @param parser
	 * @return
	 * @throws IOException
	 * @throws XmlPullParserException
	 */
	private String readText(final XmlPullParser parser) throws IOException, XmlPullParserException {

		// Returns "" when the element has no text, and never returns null.
		String result = "";
		// With text, nextTag moves on to the element's end tag. For an empty element, next() has
		// already landed on that end tag. Either way, the caller's require END_TAG check then
		// holds.
		if (parser.next() == XmlPullParser.TEXT) {
			result = parser.getText();
			parser.nextTag();
		}
		else {
			logger.debug_w(TAG, "No text: " + parser.getName());
		}
		// Surrounding whitespace and newlines are removed, so text made only of spaces becomes ""
		// and the callers' isEmpty checks reject it.
		return result.trim();
	}

	/**
	 * VASTのTrackingEventsタグのパースを行う
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void readTrackingEvents(final XmlPullParser parser) throws XmlPullParserException,
			IOException {

		parser.require(XmlPullParser.START_TAG, null, VAST_TRACKING_EVENTS_TAG);
		String event;
		String offset;

		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name != null && name.equals(VAST_TRACKING_EVENT_TAG)) {

				// Both attributes have to be read while the parser is on the Tracking start tag,
				// before readText moves past it. A missing event attribute gives index -1.
				event = parser.getAttributeValue(null, VAST_TRACKING_EVENT_ATTR);
				offset = parser.getAttributeValue(null, VAST_TRACKING_OFFSET_ATTR);

				parser.require(XmlPullParser.START_TAG, null, VAST_TRACKING_EVENT_TAG);

				logger.debug_i(TAG, "Added VAST tracking event=\"" + event + "\"");
				
				// readText consumes the element text here, so the URL may be "" when the element
				// is empty. Unlike the Error and Impression handlers, blank tracking URLs are
				// still added.
				Tracking tracking = new Tracking(event, readText(parser));

				if (offset != null) {
					logger.debug_i(TAG, "Added VAST tracking offset=\"" + offset + "\"");
					tracking.setOffset(offset);
				}
				trackings.add(tracking);

				parser.require(XmlPullParser.END_TAG, null, VAST_TRACKING_EVENT_TAG);
			}
			else {
				skipElement(parser);
			}
		}
	}

	/**
	 * VASTのVideoClicksタグのパースを行う
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void readVideoClicks(final XmlPullParser parser) throws XmlPullParserException,
			IOException {

		// A later ClickThrough replaces an earlier one, while each ClickTracking that is not blank
		// is added to the list.
		parser.require(XmlPullParser.START_TAG, null, VAST_VIDEO_CLICKS_TAG);
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name != null && name.equals(VAST_ENDCLICK_THROUGH_TAG)) {
				parser.require(XmlPullParser.START_TAG, null, VAST_ENDCLICK_THROUGH_TAG);
				// Blank text stores "" rather than null, so getClickThroughUrl then returns "" and
				// does not fall back to the parent.
				clickThroughUrl = readText(parser);
				parser.require(XmlPullParser.END_TAG, null, VAST_ENDCLICK_THROUGH_TAG);
			}
			else if (name != null && name.equals(VAST_CLICK_TRACKING_TAG)) {
				parser.require(XmlPullParser.START_TAG, null, VAST_CLICK_TRACKING_TAG);
				String url = readText(parser);
				if (!url.isEmpty()) {
					clickTrackingUrls.add(url);
				} else {
					logger.debug_e(TAG, "readInLine VAST_CLICKTRACKING_TAG url is null");
				}
				parser.require(XmlPullParser.END_TAG, null, VAST_CLICK_TRACKING_TAG);
			}
			else {
				skipElement(parser);
			}
		}
	}

	/**
	 * VASTのWrapperタグのパースを行う
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void readWrapper(final XmlPullParser parser) throws XmlPullParserException, IOException {
		logger.debug_i(TAG, "readWrapper");

		// Mirrors readInLine for Error and Impression. In addition, it reads VASTAdTagURI and any
		// TrackingEvents placed directly under Wrapper.
		parser.require(XmlPullParser.START_TAG, null, VAST_WRAPPER_TAG);
		String url;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name != null && name.equals(VAST_ERROR_TAG)) {
				parser.require(XmlPullParser.START_TAG, null, VAST_ERROR_TAG);
				url = readText(parser);
				if (!url.isEmpty()) {
			    	errorUrls.add(url);					
				} else {
					logger.debug_e(TAG, "readInLine VAST_ERROR_TAG url is null");
				}
				parser.require(XmlPullParser.END_TAG, null, VAST_ERROR_TAG);
				logger.debug_i(TAG, "Error tracker url: " + url);
			}
			else if (name != null && name.equals(VAST_IMPRESSION_TAG)) {
				logger.debug_i(TAG, "readWrapper VAST_IMPRESSION_TAG");
				parser.require(XmlPullParser.START_TAG, null, VAST_IMPRESSION_TAG);
				url = readText(parser);
				if (!url.isEmpty()) {
				    impressionUrls.add(url);
				} else {
					logger.debug_e(TAG, "readInLine VAST_IMPRESSION_TAG url is null");
				}
				parser.require(XmlPullParser.END_TAG, null, VAST_IMPRESSION_TAG);
				logger.debug_i(TAG, "Impression tracker url: " + url);
			}
			else if (name != null && name.equals(VAST_CREATIVES_TAG)) {
				readCreatives(parser);
			}
			else if (name != null && name.equals(VAST_VAST_AD_TAG_URI_TAG)) {
			    readVastAdTagUri(parser);
			}
			else if (name != null && name.equals(VAST_TRACKING_EVENTS_TAG)) {
				readTrackingEvents(parser);
			}
			else if (name != null && name.equals(VAST_EXTENSIONS_TAG)) {
				readExtensions(parser);
			}
			else {
				skipElement(parser);
			}
		}
	}

	private void readVastAdTagUri(final XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, VAST_VAST_AD_TAG_URI_TAG);
        // The last VASTAdTagURI read wins. getAdTagUri returns it with no parent fallback.
        adTagUri = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, VAST_VAST_AD_TAG_URI_TAG);
	}

	/**
	 * 現在の要素を子要素ごと読み飛ばす
	 * @param parser
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void skipElement(final XmlPullParser parser) throws XmlPullParserException, IOException {

	    // Must start on a start tag, or it throws IllegalStateException. It returns on the
	    // matching end tag, which leaves the caller's loop in step.
	    if (parser.getEventType() != XmlPullParser.START_TAG) {
	        throw new IllegalStateException();
	    }
	    // Counts nesting levels: for <a><b/></a>, the start of b raises depth to 2, the end of b
	    // lowers it to 1, and the end of a brings it to 0.
	    int depth = 1;
	    while (depth != 0) {
	        switch (parser.next()) {
	        case XmlPullParser.END_TAG:
	            depth--;
	            break;
	        case XmlPullParser.START_TAG:
	            depth++;
	            break;
	        }
	    }
	}

	/**
	 * VASTデータのパース開始
	 * @param xmlData
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private void parseXml(String xmlData) throws XmlPullParserException, IOException {

		XmlPullParser parser = Xml.newPullParser();
		// With namespace processing off, a prefixed tag keeps its prefix, so a name like "v:Ad"
		// does not match the names compared below.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(new StringReader(xmlData));

		// Moves to the first tag, which must be a VAST start tag, or require throws and the parse
		// is abandoned.
		parser.nextTag();
		parser.require(XmlPullParser.START_TAG, null, VAST_TAG);

		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			// Children of VAST other than Ad are skipped whole, so their end tags don't end this
			// loop.
			if (parser.getName().equals(VAST_AD_TAG)) {

				logger.debug_i(TAG, "parser.getName()=" + parser.getName());

				readAd(parser);
			} else {
				skipElement(parser);
			}
		}
	}
	
	public boolean isWrapped() {
	    return wrapped;
	}
	
	/**
	 * A width of 0, whether unset or written as 0, is replaced by the parent's width. The log line
	 * is reached only when there is no fallback.
	 */
	public int getMediaFileWidth() {
	    if (mediaFileWidth == 0) {
	        if (parentParser != null) {
	            return parentParser.getMediaFileWidth();
	        }
	    }
		logger.debug_i(TAG, "getMediaFileWidth: " + mediaFileWidth);
	    return mediaFileWidth;
	}
	
	/**
	 * Returns the raw duration text, taking it from the nearest parser up the chain that has one.
	 */
	public String getDuration() {
        if (duration == null) {
            if (parentParser != null) {
                return parentParser.getDuration();
            }
        }
        return duration;
	}
	
   /**
    * Returns a new list each time: this parser's impression URLs first, then each ancestor's in
    * turn. Callers can change the result without touching the parser.
    */
   public List<String> getImpressionUrls() {
        List<String> result = new ArrayList<String>();
        result.addAll(impressionUrls);
        if (parentParser != null) {
            result.addAll(parentParser.getImpressionUrls());
        }
        return result;
    }
    
    public String getMediaFileUrl() {
        if (mediaFileUrl == null) {
            if (parentParser != null) {
                return parentParser.getMediaFileUrl();
            }
        }
        return mediaFileUrl;
    }

    public String getEndCardUrl() {
        if (endCardUrl == null) {
            if (parentParser != null) {
                return parentParser.getEndCardUrl();
            }
        }
        return endCardUrl;
    }

    /**
     * Falls back only on null; an empty string parsed from a blank ClickThrough is returned as is.
     */
    public String getClickThroughUrl() {
        String result = clickThroughUrl;
        if (result == null) {
            if (parentParser != null) {
                result = parentParser.getClickThroughUrl();
            }
        }
        return result;
    }

    public String getEndCardResourceUrl() {
        if (endCardResourceUrl == null) {
            if (parentParser != null) {
                return parentParser.getEndCardResourceUrl();
            }
        }
        return endCardResourceUrl;
    }

	/**
	 * Same order as getImpressionUrls: own click-tracking URLs, then the parent chain's, in a new
	 * list.
	 */
	public List<String> getClickTrackingUrls() {
		List<String> result = new ArrayList<>();
		if (clickTrackingUrls != null) {
			result.addAll(clickTrackingUrls);
		}
		if (parentParser != null) {
			result.addAll(parentParser.getClickTrackingUrls());
		}
		return result;
	}
	
    /**
     * The event is a position in Tracking.eventNames; passing -1 collects trackings whose event
     * name was missing or unlisted.
     */
    public List<String> getTrackingUrls(int event) {

        Iterator<Tracking> trackingIterator = trackings.iterator();
        List<String> result = new ArrayList<String>();
        Tracking tracking = null;
        
        while(trackingIterator.hasNext()) {
            tracking = trackingIterator.next();
            if (tracking.getEventIndex() == event) {
                result.add(tracking.getUrl());
            }
        }
        if (parentParser != null) {
            result.addAll(parentParser.getTrackingUrls(event));
        }
        return result;
    }
    
    public void setParentParser(GNSVastXmlParser parentParser) {
        this.parentParser = parentParser;
    }
    
    /**
     * Any 0 falls back, so a ratio written as 0 in the XML cannot be told apart from a missing
     * one.
     */
    public float getOutviewRatio() {
        if (outviewRatio == 0f) {
            if (parentParser != null) {
                return parentParser.getOutviewRatio();
            }
        }
        return outviewRatio;
    }
	
	/**
	 * Keeps "progress" trackings (index 12) whose clock offset is above 0 ms. A percent offset or
	 * "00:00:00" gives 0 and is left out; the parent chain's matches are appended.
	 */
	public List<Tracking> getTimeProgressTrackings() {

		Iterator<Tracking> trackingIterator = trackings.iterator();
		List<Tracking> result = new ArrayList<Tracking>();
		Tracking tracking = null;

		while(trackingIterator.hasNext()) {

			tracking = trackingIterator.next();

			if (tracking.getEventIndex() == 12 && tracking.getTimeOffsetMillis() > 0) {
				result.add(tracking);
			}
		}
		if (parentParser != null) {
		    result.addAll(parentParser.getTimeProgressTrackings());
		}
		return result;
	}


    /**
     * Same rule as getOutviewRatio: a ratio of 0 falls back to the parent.
     */
    public float getInviewRatio() {
        if (inviewRatio == 0) {
            if (parentParser != null) {
                return parentParser.getInviewRatio();
            }
        }
        return inviewRatio;
    }
    
    /**
     * Same rule as getMediaFileWidth: a height of 0 falls back to the parent.
     */
    public int getMediaFileHeight() {
        if (mediaFileHeight == 0) {
            if (parentParser != null) {
                return parentParser.getMediaFileHeight();
            }
        }
		logger.debug_i(TAG, "getMediaFileHeight: " + mediaFileHeight);
        return mediaFileHeight;
    }
    
    /**
     * Uses getDuration, so the parent chain's duration is used when this parser has none. Length
     * picks the format: "00:01:05" gives 65, and "00:00:30.500" gives 30 + 500/1000 = 30.5.
     */
    public float getDurationSeconds() {
        
        String duration = getDuration();
        float durationSeconds = 0;
        
        if (duration == null) {
            return 0;
        }

        try {
            
            Calendar dur = Calendar.getInstance();
            
            // Any other length, such as "0:01:05", matches neither branch and returns 0, as does a
            // parse failure.
            if (duration.length() == 8) {
                dur.setTime(new SimpleDateFormat("HH:mm:ss").parse(duration));
                durationSeconds = (dur.get(Calendar.HOUR_OF_DAY) * 3600 + dur.get(Calendar.MINUTE) * 60 + dur.get(Calendar.SECOND));
            }
            else if (duration.length() == 12) {
                dur.setTime(new SimpleDateFormat("HH:mm:ss.SSS").parse(duration));
                durationSeconds = (dur.get(Calendar.HOUR_OF_DAY) * 3600 + dur.get(Calendar.MINUTE) * 60 + dur.get(Calendar.SECOND)) + (dur.get(Calendar.MILLISECOND) / 1000f);
            }
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
       
        return durationSeconds;
    }

    public String getAdTagUri() {
	    return adTagUri;
    }

	/**
	 * Own error URLs come first, then the parent chain's, in a new list.
	 */
	public List<String> getErrorUrls() {
		List<String> result = new ArrayList<>();
		result.addAll(errorUrls);
		if (parentParser != null) {
		    result.addAll(parentParser.getErrorUrls());
		}
		return result;
	}

    /**
     * Like getTimeProgressTrackings, but it keeps "progress" trackings whose offset is a percent
     * above 0, such as "50%".
     */
    public List<Tracking> getPercentProgressTrackings() {

        Iterator<Tracking> trackingIterator = trackings.iterator();
        List<Tracking> result = new ArrayList<Tracking>();
        Tracking tracking = null;

        while(trackingIterator.hasNext()) {

            tracking = trackingIterator.next();

            if (tracking.getEventIndex() == 12 && tracking.getPercentOffset() > 0) {
                result.add(tracking);
            }
        }
        if (parentParser != null) {
            result.addAll(parentParser.getPercentProgressTrackings());
        }
        return result;
    }
}

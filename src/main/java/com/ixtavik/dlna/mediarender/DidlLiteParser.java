package com.ixtavik.dlna.mediarender;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

/**
 * Reads the DIDL-Lite metadata of SetAVTransportURI into a media item.
 */
public class DidlLiteParser {

	/**
	 * Takes the first item (or container) of the DIDL-Lite document. Prefixes are matched by local
	 * name only (dc:title and title alike), since controllers do not all declare their namespaces.
	 *
	 * @return null when the text is no XML or names neither a upnp:class nor a protocolInfo
	 */
	public static DlnaMediaInfo parse(String metaData) {
		DlnaMediaInfo info = new DlnaMediaInfo();
		try {
			XmlPullParser parser = Xml.newPullParser();
			// With namespaces off, names keep their prefix ("dc:title"), which localName strips.
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(new StringReader(metaData));
			// -1 until the first item or container opens; after that only its direct children are
			// read.
			int itemDepth = -1;
			String creator = null;
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT) {
				if (event == XmlPullParser.START_TAG) {
					String name = localName(parser.getName());
					if (itemDepth < 0) {
						if (name.equals("item") || name.equals("container")) {
							itemDepth = parser.getDepth();
						}
					} else if (parser.getDepth() == itemDepth + 1) {
						if (name.equals("res")) {
							// The first res sets the mime type; later res elements are passed
							// over.
							if (info.mimeType == null) {
								info.mimeType = mimeOf(protocolInfoOf(parser));
							}
							// Moves to the res end tag; a res holding child elements makes
							// nextText throw, and the whole parse returns null.
							parser.nextText();
						} else if (name.equals("title")) {
							// A repeated title overwrites the earlier one, while artist keeps the
							// first.
							info.title = parser.nextText().trim();
						} else if (name.equals("artist")) {
							if (info.artist == null) {
								info.artist = parser.nextText().trim();
							}
						} else if (name.equals("creator")) {
							// Held apart and used only when the item has no artist.
							creator = parser.nextText().trim();
						} else if (name.equals("album")) {
							info.album = parser.nextText().trim();
						} else if (name.equals("albumArtURI")) {
							info.albumArtUri = parser.nextText().trim();
						} else if (name.equals("class")) {
							info.objectClass = parser.nextText().trim();
						}
					}
				} else if (event == XmlPullParser.END_TAG) {
					// Stops at the item's own end tag, so a second item is never read.
					if (itemDepth >= 0 && parser.getDepth() == itemDepth) {
						break;
					}
				}
				event = parser.next();
			}
			if (info.artist == null) {
				info.artist = creator;
			}
		} catch (Exception e) {
			// Any failure, including a null metaData, gives null rather than a partly filled item.
			return null;
		}
		// A title or artist alone does not make a usable item.
		if (info.objectClass == null && info.mimeType == null) {
			return null;
		}
		return info;
	}

	private static String localName(String name) {
		int colon = name.lastIndexOf(':');
		return colon < 0 ? name : name.substring(colon + 1);
	}

	private static String protocolInfoOf(XmlPullParser parser) {
		for (int i = 0; i < parser.getAttributeCount(); i++) {
			if (localName(parser.getAttributeName(i)).equals("protocolInfo")) {
				return parser.getAttributeValue(i);
			}
		}
		return null;
	}

	/** protocolInfo is "protocol:network:contentFormat:additionalInfo"; for http-get the third part is the mime type. */
	private static String mimeOf(String protocolInfo) {
		if (protocolInfo == null) {
			return null;
		}
		String[] parts = protocolInfo.split(":");
		// split drops trailing empty parts, so "http-get:*::" has two parts and gives null;
		// "http-get:*:audio/mpeg:*" gives "audio/mpeg".
		if (parts.length < 3 || parts[2].equals("*") || parts[2].trim().isEmpty()) {
			return null;
		}
		return parts[2].trim();
	}
}

package com.ixtavik.dlna.mediarender;

import java.util.Locale;

/**
 * Media type tests of a media item and the UPnP time strings ("H+:MM:SS[.F+]") of GENA events and
 * Seek.
 */
public class DlnaMediaUtil {

	/**
	 * The item's kind, "audio", "video" or "image": from upnp:class when it names one of
	 * object.item.audioItem / videoItem / imageItem, else from the mime type of its protocolInfo.
	 */
	private static String kind(DlnaMediaInfo info) {
		String objectClass = info.getObjectClass();
		if (objectClass != null) {
			// Prefix match after lower-casing, so "object.item.videoItem.movie" counts as video.
			String cls = objectClass.trim().toLowerCase(Locale.ROOT);
			if (cls.startsWith("object.item.audioitem")) {
				return "audio";
			}
			if (cls.startsWith("object.item.videoitem")) {
				return "video";
			}
			if (cls.startsWith("object.item.imageitem")) {
				return "image";
			}
		}
		// Also reached when upnp:class is present but names no kind, e.g. a plain "object.item".
		String mime = info.getMimeType();
		if (mime != null) {
			String type = mime.trim().toLowerCase(Locale.ROOT);
			if (type.startsWith("audio/")) {
				return "audio";
			}
			if (type.startsWith("video/")) {
				return "video";
			}
			if (type.startsWith("image/")) {
				return "image";
			}
		}
		// null makes isAudio, isVideo and isImage all false.
		return null;
	}

	/** music */
	public static boolean isAudio(DlnaMediaInfo info) {
		return "audio".equals(kind(info));
	}

	/** video */
	public static boolean isVideo(DlnaMediaInfo info) {
		return "video".equals(kind(info));
	}

	/** picture */
	public static boolean isImage(DlnaMediaInfo info) {
		return "image".equals(kind(info));
	}

	/**
	 * Milliseconds as "HH:MM:SS", the form of RelativeTimePosition and CurrentTrackDuration; parts
	 * of a second are dropped.
	 */
	public static String formatTime(int millis) {
		// Integer division drops the fraction: 3723999 ms is 3723 s, "01:02:03". Hours are not
		// capped, so 100 h prints "100:00:00".
		int totalSec = millis / 1000;
		return String.format(Locale.ROOT, "%02d:%02d:%02d", totalSec / 3600, (totalSec / 60) % 60, totalSec % 60);
	}

	/**
	 * A Seek target "unit=target" in milliseconds. The unit is REL_TIME, ABS_TIME or empty; the
	 * target is "H+:MM:SS" with an optional fraction ".F+" or ".F0/F1" (MM:SS and SS are read as
	 * well).
	 *
	 * @throws IllegalArgumentException for another unit (a track number or counter) or a target
	 *                                  that is no time
	 */
	public static int parseSeekTarget(String seekArgument) {
		// With no '=' the whole argument is the target and the unit is empty.
		int eq = seekArgument.indexOf('=');
		String unit = eq < 0 ? "" : seekArgument.substring(0, eq).trim();
		String target = eq < 0 ? seekArgument.trim() : seekArgument.substring(eq + 1).trim();
		if (!unit.isEmpty() && !unit.equals("REL_TIME") && !unit.equals("ABS_TIME")) {
			throw new IllegalArgumentException("unsupported seek unit: " + unit);
		}
		String[] parts = target.split(":");
		if (parts.length > 3 || target.isEmpty()) {
			throw new IllegalArgumentException("invalid time: " + target);
		}
		String secPart = parts[parts.length - 1];
		int fracMillis = 0;
		int dot = secPart.indexOf('.');
		if (dot >= 0) {
			String frac = secPart.substring(dot + 1);
			secPart = secPart.substring(0, dot);
			int slash = frac.indexOf('/');
			if (slash >= 0) {
				long f0 = Long.parseLong(frac.substring(0, slash));
				long f1 = Long.parseLong(frac.substring(slash + 1));
				// "1.1/3" adds 1 * 1000 / 3 = 333 ms.
				fracMillis = (int) (f0 * 1000 / f1);
			} else if (!frac.isEmpty()) {
				// ".5" is half a second: the digits are a decimal fraction, read to milliseconds
				String ms = (frac + "00").substring(0, 3);
				// Digits past the third are cut: ".1234" gives 123 ms and ".05" gives 50.
				fracMillis = Integer.parseInt(ms);
			}
		}
		// A non-numeric part throws NumberFormatException, which is an IllegalArgumentException.
		long seconds = Long.parseLong(secPart);
		if (parts.length >= 2) {
			// Minutes are not range-checked: "0:90:00" is 5400 s.
			seconds += Long.parseLong(parts[parts.length - 2]) * 60;
		}
		if (parts.length == 3) {
			seconds += Long.parseLong(parts[0]) * 3600;
		}
		// "REL_TIME=01:02:03.5" gives 3723 * 1000 + 500 = 3723500; past Integer.MAX_VALUE ms,
		// about 596 h, the cast wraps.
		return (int) (seconds * 1000 + fracMillis);
	}
}

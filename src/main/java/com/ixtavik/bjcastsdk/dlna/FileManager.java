package com.ixtavik.bjcastsdk.dlna;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Names the local files that DLNA pictures are downloaded to.
 */
public class FileManager {

    private FileManager() {
    }

    /**
     * The current time to the millisecond plus the extension of the URL's file name, e.g.
     * "http://host/a/photo.JPG?x=1" at 2024-05-01 12:00:00.123 gives "20240501120000123.JPG";
     * a URL without one gives no extension.
     */
    public static String getFileNameFormatDate(String url) {
        // A new formatter per call, since SimpleDateFormat must not be shared across threads.
        // Locale.US keeps the digits ASCII.
        String name = new SimpleDateFormat("yyyyMMddHHmmssSSS", Locale.US).format(new Date());
        return name + getExtension(url);
    }

    private static String getExtension(String url) {
        if (url == null) {
            return "";
        }
        // Query and fragment are cut first, so "a.jpg?v=1.2" gives ".jpg" and not ".2".
        String path = url;
        int cut = path.indexOf('?');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        cut = path.indexOf('#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        // With no '/', lastIndexOf gives -1 and the whole path is taken as the file name.
        String fileName = path.substring(path.lastIndexOf('/') + 1);
        int dot = fileName.lastIndexOf('.');
        // "photo" and "photo." both give no extension.
        if (dot < 0 || dot == fileName.length() - 1) {
            return "";
        }
        String extension = fileName.substring(dot + 1);
        // Any character other than a letter or digit drops the whole extension, e.g. "a.j_g" gives
        // "".
        for (int i = 0; i < extension.length(); i++) {
            if (!Character.isLetterOrDigit(extension.charAt(i))) {
                return "";
            }
        }
        return "." + extension;
    }
}

/*
 * Reads a whole asset file as text, returning an empty string on any failure.
 */
package com.ixtavik.bjcast.utils;

import android.content.Context;

import com.ixtavik.cbox.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class FileUtil {

    private static final String TAG = "FileUtil";

    public static String getFromAssets(Context context, String fileName) {
        try {
            InputStreamReader inputReader = new InputStreamReader(context.getResources().getAssets().open(fileName));
            BufferedReader bufReader = new BufferedReader(inputReader);
            String line = "";
            StringBuilder Result = new StringBuilder();
            while ((line = bufReader.readLine()) != null) {
                // Every line, the last included, gets a trailing newline, so CRLF endings become
                // LF.
                Result.append(line).append("\n");
            }
            return Result.toString();
        } catch (Exception e) {
            // Failures are logged and reduced to an empty result, so callers cannot tell an error
            // from an empty file.
            Log.e(TAG, e.toString());
        }
        return "";
    }
}

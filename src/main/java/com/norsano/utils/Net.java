/*
 * HTTP helpers. One URL-encodes query values; the other fetches a reply body with a plain GET,
 * reads it fully into memory and hands the bytes to AES.decryptString. Failures are logged and
 * turned into an empty string or null, not thrown.
 */
package com.norsano.utils;

import android.util.Log;

import com.norsano.randomcams.AES;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class Net {
    private static final String TAG = "___Net";

    public enum Encoding {
        AES
    }

    public static String urlEncode(String value) {
        try {
            // UTF-8 is a charset every Java runtime has, so the catch only turns an unexpected
            // failure into an empty string.
            return URLEncoder.encode(value, "UTF-8");
        } catch (Exception e) {
            Log.e(TAG, "urlEncode", e);
            return "";
        }
    }

    /**
     * Reads the whole reply of a GET request and decodes it. Returns null when anything fails.
     */
    public static String getHttpContent(String sUrl, Encoding encoding) {
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(sUrl).openConnection();
            // Both no-cache headers ask any cache on the way for a fresh reply on each call.
            urlConnection.setRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty("Pragma", "no-cache");
            urlConnection.setDoInput(true);
            urlConnection.setRequestMethod("GET");
            urlConnection.connect();

            InputStream contentStream = urlConnection.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[10000];
            int readData;
            // read returns -1 at end of stream. Each pass copies only the bytes actually read, up
            // to 10000 at a time.
            while (-1 != (readData = contentStream.read(buffer))) {
                output.write(buffer, 0, readData);
            }
            contentStream.close();

            // The body must be complete before decrypting, since decryptString takes the whole
            // byte array. An error status makes getInputStream throw, which ends in the null
            // return.
            return AES.decryptString(output.toByteArray());
        } catch (Exception e) {
            Log.e(TAG, "getHttpContent", e);
            return null;
        }
    }
}

/*
 * Drains input streams into Strings, both for raw resources and for HTTP response bodies.
 */
package me.disconnect.pro;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    /**
     * Reads a raw resource as UTF-8 text.
     */
    public static String readTextFile(Context aContext, int aResId) {
        // The try-with-resources closes the resource, and any IOException is rethrown unchecked,
        // so callers need no catch.
        try (InputStream in = aContext.getResources().openRawResource(aResId)) {
            return readStream(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads a stream to its end as UTF-8 text.
     */
    public static String readStream(InputStream aStream) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = aStream.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // Decoding happens once on the whole byte buffer, so a multi-byte UTF-8 character split
        // across two 4096-byte reads still decodes correctly.
        return out.toString("UTF-8");
    }
}

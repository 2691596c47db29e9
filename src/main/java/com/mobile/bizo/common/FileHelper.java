/*
 * Copies files and assets through one private stream loop; each public method closes the input it
 * opened, and the loop closes the output file. copyFile passes IOExceptions on, while
 * copyFromAssets logs any exception and returns false.
 */
package com.mobile.bizo.common;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHelper {

    private static final String LOG_TAG = "FileHelper";

    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            copy(in, dst);
        } finally {
            in.close();
        }
    }

    /**
     * Copies an asset to target. Returns false on any failure.
     */
    public static boolean copyFromAssets(Context context, String assetName, File target) {
        try {
            InputStream in = context.getAssets().open(assetName);
            try {
                copy(in, target);
            } finally {
                in.close();
            }
            return true;
        } catch (Exception e) {
            Log.e(LOG_TAG, "copyFromAssets failed for " + assetName, e);
            return false;
        }
    }

    private static void copy(InputStream in, File dst) throws IOException {
        // An existing destination file is overwritten from the start.
        OutputStream out = new FileOutputStream(dst);
        try {
            byte[] buffer = new byte[8192];
            int read;
            // read returns -1 at end of stream, and only the bytes actually read are written, so a
            // short last chunk is copied exactly.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
    }
}

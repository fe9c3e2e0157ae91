// Stand-in for the SenseTime interactive liveness SDK's FileUtil, which no registry serves: it
// does the work for real.
package com.sensetime.senseid.sdk.liveness.interactive.common.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileUtil {

    private FileUtil() {
    }

    /** Copies the asset assetName to the file at path; false on failure, a missing asset included. */
    public static boolean copyAssetsToFile(Context context, String assetName, String path) {
        try (InputStream input = context.getAssets().open(assetName)) {
            return saveDataToFile(input.readAllBytes(), path);
        } catch (IOException e) {
            return false;
        }
    }

    /** Writes data to the file at path, making its parent folders; false on failure. */
    public static boolean saveDataToFile(byte[] data, String path) {
        File file = new File(path);
        file.getParentFile().mkdirs();
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(data);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

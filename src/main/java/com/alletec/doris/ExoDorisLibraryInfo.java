/*
 * Reads the release version and version code from the bundled constants.json asset with Gson each
 * time an instance is constructed.
 */
package com.alletec.doris;

import android.content.Context;

import com.google.android.exoplayer2.util.Log;
import com.google.gson.Gson;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public final class ExoDorisLibraryInfo {

    public static final String TAG = "ExoDoris";

    private String version;
    private int versionCode;

    public ExoDorisLibraryInfo(Context context) {
        try (InputStream is = context.getAssets().open("constants.json");
             Reader reader = new InputStreamReader(is)) {
            VersionConstants versionConstants = new Gson().fromJson(reader, VersionConstants.class);
            version = versionConstants.getReleaseVersion();
            versionCode = versionConstants.getReleaseVersionCode();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    public String getVersion() {
        return version;
    }

    public int getVersionCode() {
        return versionCode;
    }
}

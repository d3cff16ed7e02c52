/*
 * Holds a subtitle track's URI, display name and ISO language code, set once in the constructor
 * and read back through getters without any checks or changes.
 */
package com.alletec.doris.entity;

import android.net.Uri;

/**
 * A subtitle file to play beside the media.
 */
public class TextTrack {

    private final Uri uri;
    private final String name;
    private final String isoCode;

    public TextTrack(Uri uri, String name, String isoCode) {
        this.uri = uri;
        this.name = name;
        this.isoCode = isoCode;
    }

    public Uri getUri() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public String getIsoCode() {
        return isoCode;
    }
}

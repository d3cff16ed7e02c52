/*
 * Parses DASH manifests with the standard parser. After each parse it gathers the manifest's key
 * IDs and installs an X-DRM-INFO header, built from those IDs and the DRM scheme, on the given
 * callback, so license requests made through that callback afterwards carry the header.
 */
package com.telrorix.shield.downloads.dash;

import android.util.Log;

import com.telrorix.shield.drm.utils.Utils;
import com.google.android.exoplayer2.drm.HttpMediaDrmCallback;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.DashManifestParser;

import java.util.List;
import java.util.UUID;

/**
 * Dash Parser with DRM header extractors
 *
 */
public final class DrmDashManifestParser extends ListenableManifestParser<DashManifest> {

    public DrmDashManifestParser(UUID drmScheme, HttpMediaDrmCallback mediaDrmCallback) {
        super(new DashManifestParser(), manifest -> {
            Log.d("Player", "onManifestParsed() manifest=" + manifest);
            List<String> kids = DashManifestHelper.getDefaultKIds(manifest);
            Log.d("Player", "onManifestParsed() KIds=" + kids);
            String xDrmHeader = Utils.createXDrmInfoHeader(Utils.getSystem(drmScheme), kids);
            Log.d("Player", "onManifestParsed() XDrmHeader=" + xDrmHeader);
            // A later parse replaces this value, so the header reflects the last manifest parsed
            // by this parser.
            mediaDrmCallback.setKeyRequestProperty("X-DRM-INFO", xDrmHeader);
        });
    }
}

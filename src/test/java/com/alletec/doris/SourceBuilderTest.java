/*
 * Checks two DRM paths of SourceBuilder. An online ActionToken must become the MediaItem's DRM
 * configuration: scheme, licence URI, a bearer Authorization header and a Base64 JSON X-DRM-INFO
 * header. An offline token added after it must give the Source an offline licence.
 * DorisMediaSourceFactory is given that licence through setOfflineLicense before
 * createMediaSource, and turns it into the key set id of the created media item.
 */
package com.alletec.doris;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Base64;

import com.alletec.doris.entity.Source;
import com.alletec.doris.entity.SourceBuilder;
import com.alletec.doris.source.DorisMediaSourceFactory;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.telrorix.shield.drm.entity.ActionToken;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SourceBuilderTest {

    @Test
    public void drmParametersOfTheActionTokenReachTheMediaItem() throws Exception {
        ActionToken token = new ActionToken("id", "https://cdn.test/a.mpd", "https://licence.test/wv", "cro", "widevine");

        Source source = new SourceBuilder().setUrl("https://cdn.test/a.mpd").setDrmParams(token).build();

        // The chain expects build() to have given the MediaItem a local configuration with DRM; a
        // null at either step fails the test with a NullPointerException rather than an assertion.
        MediaItem.DrmConfiguration drm = source.getMediaItem().localConfiguration.drmConfiguration;
        assertEquals(C.WIDEVINE_UUID, drm.scheme);
        assertEquals("https://licence.test/wv", drm.licenseUri.toString());
        // The token's fourth argument, "cro", is what follows "Bearer " in the header.
        assertEquals("Bearer cro", drm.licenseRequestHeaders.get("Authorization"));
        // The header value is decoded with Base64.DEFAULT and parsed as JSON; this token must lead
        // to a key_ids array with zero entries.
        JSONObject drmInfo = new JSONObject(new String(Base64.decode(drm.licenseRequestHeaders.get("X-DRM-INFO"), Base64.DEFAULT)));
        assertEquals("com.widevine.alpha", drmInfo.getString("system"));
        assertEquals(0, drmInfo.getJSONArray("key_ids").length());
    }

    @Test
    public void offlineLicenseIsTheKeySetOfTheMediaSource() {
        byte[] keySetId = {1, 2, 3};
        ActionToken token = new ActionToken("id", "https://cdn.test/a.mpd", "https://licence.test/wv", "cro", "widevine");
        // The two-argument token holds the scheme and the Base64 text of the key set id. Given in
        // the second setDrmParams call, it must leave the first token's DRM configuration in
        // place, since getKeySetId below is called on that configuration.
        ActionToken offline = new ActionToken("widevine", Base64.encodeToString(keySetId, Base64.DEFAULT));
        Source source = new SourceBuilder().setUrl("https://cdn.test/a.mpd").setDrmParams(token).setDrmParams(offline).build();

        MediaItem mediaItem = new DorisMediaSourceFactory(RuntimeEnvironment.getApplication(), new DefaultHttpDataSource.Factory())
                .setOfflineLicense(source.getOfflineLicense())
                .createMediaSource(source.getMediaItem())
                .getMediaItem();

        // The bytes {1, 2, 3} go out as Base64 text and must come back unchanged as the key set
        // id.
        assertArrayEquals(keySetId, mediaItem.localConfiguration.drmConfiguration.getKeySetId());
    }
}

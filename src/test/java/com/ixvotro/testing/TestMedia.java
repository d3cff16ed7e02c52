package com.ixvotro.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import com.google.android.exoplayer2.C;

import org.json.JSONObject;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Callable;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Test media: decoders for Robolectric, the media files of src/test/resources/media served by a
 * local web server, and running the main looper until something happens.
 */
public final class TestMedia {
    /** AAC frames decode to 1024 samples of 16-bit mono PCM. */
    private static final int PCM_FRAME_BYTES = 2048;

    private TestMedia() {
    }

    /** Registers an AAC decoder whose output is silence of the right length. */
    public static void registerDecoders() {
        // The same name ties the codec-list entry to the decoder config below.
        String name = "test.decoder.aac";
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, "audio/mp4a-latm");
        // MediaCodecList reports only the codecs added to it, so without this the player would
        // find no AAC decoder.
        MediaCodecInfo info = MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(false)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                        .setMediaFormat(format).setIsEncoder(false).build())
                .build();
        ShadowMediaCodecList.addCodec(info);
        // Input buffers are 64 KiB and output buffers exactly one PCM frame.
        ShadowMediaCodec.addDecoder(name, new ShadowMediaCodec.CodecConfig(64 * 1024, PCM_FRAME_BYTES,
                (in, out) -> {
                    // An empty input buffer gives no output. Any other buffer is consumed whole
                    // and yields one frame of zeros, so the audio keeps the stream's length.
                    if (in.hasRemaining()) {
                        in.position(in.limit());
                        out.put(new byte[PCM_FRAME_BYTES]);
                    }
                }));
    }

    /** A web server for the media files; a path in overrides gets that response instead. */
    public static MockWebServer serve(Map<String, MockResponse> overrides) throws IOException {
        MockWebServer server = new MockWebServer();
        // The map is read on every request, so entries added after start still apply.
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The encoded path without the query is the override key, e.g. "/hls/long.m3u8".
                String path = request.getRequestUrl().encodedPath();
                MockResponse override = overrides.get(path);
                if (override != null) {
                    return override;
                }
                // The path starts with "/", so "/dash/manifest.mpd" reads the resource
                // "/media/dash/manifest.mpd".
                try (InputStream in = TestMedia.class.getResourceAsStream("/media" + path)) {
                    if (in == null) {
                        return new MockResponse().setResponseCode(404);
                    }
                    return new MockResponse().setBody(new Buffer().readFrom(in));
                } catch (IOException e) {
                    // A failed read answers 500 instead of throwing out of the dispatcher.
                    return new MockResponse().setResponseCode(500);
                }
            }
        });
        server.start();
        return server;
    }

    public static MockWebServer serve() throws IOException {
        return serve(new HashMap<>());
    }

    /** Copies a media resource to a file of the app. */
    public static File file(Context context, String name) throws IOException {
        // Slashes become underscores so a nested name is one file in filesDir, e.g. "hls/a.ts"
        // becomes "hls_a.ts".
        File file = new File(context.getFilesDir(), name.replace('/', '_'));
        try (InputStream in = TestMedia.class.getResourceAsStream("/media/" + name)) {
            // A missing resource gives a null stream, and Files.copy then fails with
            // NullPointerException. REPLACE_EXISTING lets a test copy the same file twice.
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Makes the active network a validated internet connection of the given transport. */
    public static void connectNetwork(Context context, int transportType) {
        ConnectivityManager connectivityManager = context.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(transportType);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // The capabilities are attached to whichever network is active at the time of the call.
        shadowOf(connectivityManager).setNetworkCapabilities(connectivityManager.getActiveNetwork(), capabilities);
    }

    /**
     * An HLS media playlist of 130 one-second segments: ended (VOD) or not (live with DVR), with
     * the program date of its first segment unless that is C.TIME_UNSET.
     */
    public static String longHls(boolean ended, long programDateMs) {
        // A target duration of 1 matches the 1.0 s segments.
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n");
        if (programDateMs != C.TIME_UNSET) {
            // UTC with milliseconds and a Z suffix, e.g. 0 gives "1970-01-01T00:00:00.000Z";
            // Locale.US keeps the digits ASCII.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            playlist.append("#EXT-X-PROGRAM-DATE-TIME:").append(format.format(new Date(programDateMs))).append("\n");
        }
        // 130 segments make 130 s, shown as "02:10".
        for (int i = 0; i < 130; i++) {
            playlist.append("#EXTINF:1.0,\nsegment1.ts\n");
        }
        // Without the end tag the player takes the playlist as live.
        return playlist + (ended ? "#EXT-X-ENDLIST\n" : "");
    }

    /** The backend stand-in's login: its authorisationToken and refreshToken. */
    public static JSONObject login(String backendUrl) throws Exception {
        try (Response response = new OkHttpClient().newCall(new Request.Builder()
                .url(backendUrl + "/api/v2/login").post(RequestBody.create(new byte[0])).build()).execute()) {
            return new JSONObject(response.body().string());
        }
    }

    /** Runs the main looper, moving the clock on, until the condition holds; fails after 30 s. */
    public static void runUntil(Callable<Boolean> condition) {
        // The deadline is wall-clock time, because idleFor moves the looper's own clock 10 ms each
        // turn.
        long deadline = System.currentTimeMillis() + 30_000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > deadline) {
                    throw new AssertionError("Timed out waiting for the condition");
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                // Player loaders and the server run on real threads, so real time must pass too.
                Thread.sleep(1);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}

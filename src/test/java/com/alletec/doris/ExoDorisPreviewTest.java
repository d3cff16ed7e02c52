/*
 * Checks that the player returns the preview image matching a playback position, from two kinds of
 * thumbnail source: WebVTT sprite tracks and a BIF file. Each test builds images with png(),
 * serves them through the mock server, loads a local audio file with the preview source attached,
 * then samples a pixel with previewColor(). Tests put responses into overrides after setUp has
 * started the server and before the source is loaded.
 */
package com.alletec.doris;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import com.alletec.doris.entity.SourceBuilder;
import com.ixvotro.testing.TestMedia;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExoDorisPreviewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final Map<String, MockResponse> overrides = new HashMap<>();
    private MockWebServer server;
    private ExoDoris player;

    @Before
    public void setUp() throws Exception {
        TestMedia.registerDecoders();
        server = TestMedia.serve(overrides);
        // The player is built with setPlayWhenReady(false), so it loads without starting playback
        // and previews are requested against a stationary player.
        player = new ExoDorisBuilder(context).setPlayWhenReady(false).build();
    }

    @After
    public void tearDown() throws Exception {
        player.release();
        server.shutdown();
    }

    /** A PNG image whose parts, each width x height, have the given colours from left to right. */
    private static byte[] png(int width, int height, int... colors) {
        // The bitmap is width times the number of colours wide; for example png(4, 4, RED, BLUE)
        // is 8 x 4, red over x 0 to 3 and blue over x 4 to 7.
        Bitmap bitmap = Bitmap.createBitmap(width * colors.length, height, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < colors.length; i++) {
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    bitmap.setPixel(i * width + x, y, colors[i]);
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument of 100 has no effect on the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static MockResponse body(byte[] bytes) {
        return new MockResponse().setBody(new Buffer().write(bytes));
    }

    /**
     * Each tile is a single colour, so the pixel at (0, 0) identifies which frame or sprite region
     * was returned.
     */
    private int previewColor(long positionMs) {
        // A one-element array lets the lambda store the bitmap, since a lambda cannot assign a
        // local variable.
        Bitmap[] image = new Bitmap[1];
        // The image may not be ready on the first call, so requestPreviewImage is called again
        // until it returns non-null.
        TestMedia.runUntil(() -> (image[0] = player.requestPreviewImage(positionMs)) != null);
        return image[0].getPixel(0, 0);
    }

    private void load(SourceBuilder builder) throws Exception {
        // The builder's preview settings are kept, but the media URI is always replaced with the
        // local audio.mp4.
        player.load(builder.setUri(Uri.fromFile(TestMedia.file(context, "audio.mp4"))).build());
        // Waiting for a positive duration means the source is prepared before any preview is
        // requested.
        TestMedia.runUntil(() -> player.getDuration() > 0);
    }

    @Test
    public void vttThumbnailsGiveTheFrameOfThePosition() throws Exception {
        // The thumbnail playlist has two 2-second VTT segments, so thumbs1.vtt covers stream time
        // 2 to 4 s.
        overrides.put("/thumbs/index.m3u8", new MockResponse().setBody("#EXTM3U\n#EXT-X-TARGETDURATION:2\n"
                + "#EXTINF:2.0,\nthumbs0.vtt\n#EXTINF:2.0,\nthumbs1.vtt\n#EXT-X-ENDLIST\n"));
        overrides.put("/thumbs/thumbs0.vtt", new MockResponse().setBody("WEBVTT\n\n"
                + "00:00:00.000 --> 00:00:01.000\nsprite0.png#xywh=0,0,4,4\n\n"
                + "00:00:01.000 --> 00:00:02.000\nsprite0.png#xywh=4,0,4,4\n"));
        // The cue times in thumbs1.vtt restart at zero, so its 0 to 2 s cue maps to 2 to 4 s of
        // the stream; position 2500 therefore falls in this cue.
        overrides.put("/thumbs/thumbs1.vtt", new MockResponse().setBody("WEBVTT\n\n"
                + "00:00:00.000 --> 00:00:02.000\nsprite1.png#xywh=0,0,4,4\n"));
        // The fragment xywh=4,0,4,4 selects the right half of this 8 x 4 sprite, which is blue;
        // that is why 1500 ms expects BLUE.
        overrides.put("/thumbs/sprite0.png", body(png(4, 4, Color.RED, Color.BLUE)));
        overrides.put("/thumbs/sprite1.png", body(png(4, 4, Color.GREEN)));

        load(new SourceBuilder().setPreviewVttTrackUrls(new String[]{server.url("/thumbs/index.m3u8").toString()}));

        assertEquals(Color.RED, previewColor(500));
        assertEquals(Color.BLUE, previewColor(1500));
        assertEquals(Color.GREEN, previewColor(2500));
    }

    @Test
    public void bifGivesTheFrameOfThePosition() throws Exception {
        byte[][] frames = {png(4, 4, Color.RED), png(4, 4, Color.BLUE), png(4, 4, Color.GREEN)};
        // The index has one entry per frame plus a closing entry, two ints (8 bytes) each; three
        // frames give 32 bytes.
        int indexSize = (frames.length + 1) * 8;
        // The header takes 64 bytes, so with three frames the first frame starts at byte 96.
        int size = 64 + indexSize;
        for (byte[] frame : frames) {
            size += frame.length;
        }
        ByteBuffer bif = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        bif.put(new byte[]{(byte) 0x89, 'B', 'I', 'F', 0x0d, 0x0a, 0x1a, 0x0a});
        // After the 8-byte signature come version 0, the frame count, and 1000; with the
        // assertions below, frame i covers i to i+1 s.
        bif.putInt(0).putInt(frames.length).putInt(1000);
        // allocate zero-fills the buffer, so the bytes skipped up to 64 stay zero.
        bif.position(64);
        int offset = 64 + indexSize;
        for (int i = 0; i < frames.length; i++) {
            // Each entry pairs a frame index with its byte offset; the offset advances by each
            // frame's length.
            bif.putInt(i).putInt(offset);
            offset += frames[i].length;
        }
        // The closing entry records the end of the data, so the length of the last frame can be
        // taken from the difference of offsets.
        bif.putInt(0xffffffff).putInt(offset);
        for (byte[] frame : frames) {
            bif.put(frame);
        }
        overrides.put("/preview.bif", body(bif.array()));

        load(new SourceBuilder().setPreviewBIFUrl(server.url("/preview.bif").toString()));

        assertEquals(Color.RED, previewColor(500));
        // 1999 ms is still inside frame 1, which covers 1000 to 1999 ms.
        assertEquals(Color.BLUE, previewColor(1999));
        assertEquals(Color.GREEN, previewColor(2500));
        // Within a range from 1 s, 1.5 s is the frame at 2.5 s.
        player.limitSeekRange(com.google.android.exoplayer2.endeavor.LimitedSeekRange.from(1000, 3000, false));
        assertEquals(Color.GREEN, previewColor(1500));
    }
}

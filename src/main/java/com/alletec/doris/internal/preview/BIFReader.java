package com.alletec.doris.internal.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.exoplayer2.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads a BIF thumbnail archive from a URL in the background and gives the frame of a position.
 * The archive (little-endian): the magic 0x89 'BIF' 0x0d 0x0a 0x1a 0x0a, a version, the frame
 * count, the time between frames in ms (0 means 1000) at offset 16; from offset 64 an index of
 * (timestamp, offset) pairs, the timestamp in units of that time, closed by the pair
 * (0xffffffff, end of the last frame); then the frames as JPEG images.
 */
public class BIFReader implements PreviewProvider {

    private static final String TAG = "BIFReader";
    private static final byte[] MAGIC = {(byte) 0x89, 'B', 'I', 'F', 0x0d, 0x0a, 0x1a, 0x0a};
    private static final int INDEX_OFFSET = 64;

    private volatile byte[] data;
    private volatile long[] frameTimesMs;
    private volatile int[] frameOffsets;
    private volatile boolean closed;

    public BIFReader(String url) {
        // Loads off the calling thread; as a daemon it does not keep the process alive.
        Thread loader = new Thread(() -> load(url), TAG);
        loader.setDaemon(true);
        loader.start();
    }

    private void load(String url) {
        try (InputStream inputStream = new URL(url).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[16 * 1024];
            // Stops reading as soon as close is called, and nothing is parsed then.
            for (int read; !closed && (read = inputStream.read(buffer)) != -1; ) {
                out.write(buffer, 0, read);
            }
            if (!closed) {
                parse(out.toByteArray());
            }
        } catch (IOException | RuntimeException e) {
            // Any failure leaves data null, so getImage keeps returning null.
            Log.w(TAG, "BIF load error, " + url, e);
        }
    }

    private void parse(byte[] bytes) throws IOException {
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < MAGIC.length; i++) {
            if (bytes[i] != MAGIC[i]) {
                throw new IOException("Not a BIF file");
            }
        }
        int frameCount = buffer.getInt(12);
        // Read as an unsigned 32-bit value.
        long separationMs = buffer.getInt(16) & 0xffffffffL;
        if (separationMs == 0) {
            separationMs = 1000;
        }
        long[] times = new long[frameCount];
        // One offset more than frames: the end of the last frame.
        int[] offsets = new int[frameCount + 1];
        for (int i = 0; i <= frameCount; i++) {
            int entry = INDEX_OFFSET + i * 8;
            if (i < frameCount) {
                // Timestamps are in units of the separation, so entry 5 with 1000 ms is 5000 ms.
                times[i] = (buffer.getInt(entry) & 0xffffffffL) * separationMs;
            }
            offsets[i] = buffer.getInt(entry + 4);
        }
        frameOffsets = offsets;
        frameTimesMs = times;
        // data is written last and getImage reads it first, so a non-null data means both index
        // arrays are set.
        data = bytes;
    }

    /**
     * The last frame at or before the position; null until the archive is loaded.
     */
    @Override
    public Bitmap getImage(long positionMs) {
        byte[] bytes = data;
        long[] times = frameTimesMs;
        int[] offsets = frameOffsets;
        if (bytes == null || closed || times.length == 0) {
            return null;
        }
        int frame = 0;
        // A position before the second frame, including one before the first frame, gives frame 0.
        while (frame + 1 < times.length && times[frame + 1] <= positionMs) {
            frame++;
        }
        // A frame's length runs to the next offset; the closing index pair gives the end of the
        // last frame.
        return BitmapFactory.decodeByteArray(bytes, offsets[frame], offsets[frame + 1] - offsets[frame]);
    }

    @Override
    public void close() {
        closed = true;
        // Drops the archive bytes; a load still running ends without parsing.
        data = null;
    }
}

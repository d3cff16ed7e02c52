/*
 * Builds version-1 pssh boxes by hand and checks that KidExtractor.extractKidList returns their
 * key ids as UUID strings in box order, and null for input it cannot parse. KidExtractor is used
 * without an import, so it lives in this same ExoPlayer mp4 extractor package.
 */
package com.google.android.exoplayer2.extractor.mp4;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import com.google.android.exoplayer2.C;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class KidExtractorTest {
    private static final UUID KID_1 = UUID.fromString("00112233-4455-6677-8899-aabbccddeeff");
    private static final UUID KID_2 = UUID.fromString("10000000-2000-3000-4000-500000000000");

    /** A version-1 pssh box: size, type, version and flags, system id, key ids, data. */
    private static byte[] psshV1(byte[] data, UUID... kids) {
        // The 36 fixed bytes are size, type, version-and-flags, key id count and data length at 4
        // bytes each, plus the 16-byte system id; two key ids and 3 data bytes give 36 + 32 + 3 =
        // 71.
        int size = 36 + 16 * kids.length + data.length;
        ByteBuffer box = ByteBuffer.allocate(size);
        // 1 << 24 puts version 1 in the top byte and leaves the 24 flag bits zero; ByteBuffer
        // writes big-endian by default.
        box.putInt(size).putInt(0x70737368).putInt(1 << 24);
        box.putLong(C.WIDEVINE_UUID.getMostSignificantBits()).putLong(C.WIDEVINE_UUID.getLeastSignificantBits());
        box.putInt(kids.length);
        for (UUID kid : kids) {
            // Each key id is written as its two halves, most significant first, which makes 16
            // bytes per id.
            box.putLong(kid.getMostSignificantBits()).putLong(kid.getLeastSignificantBits());
        }
        box.putInt(data.length).put(data);
        return box.array();
    }

    @Test
    public void versionOneBoxGivesItsKeyIds() {
        String[] kids = KidExtractor.extractKidList(psshV1(new byte[]{1, 2, 3}, KID_1, KID_2));

        // UUID.toString gives the lowercase hyphenated form, so the ids must come back in that
        // form and in box order.
        assertArrayEquals(new String[]{KID_1.toString(), KID_2.toString()}, kids);
    }

    @Test
    public void malformedBoxGivesNull() {
        byte[] box = psshV1(new byte[]{1, 2, 3}, KID_1);
        // Dropping the final data byte makes the box shorter than its own size field says.
        byte[] truncated = new byte[box.length - 1];
        System.arraycopy(box, 0, truncated, 0, truncated.length);

        assertNull(KidExtractor.extractKidList(truncated));
        // Sixteen bytes are fewer than the 36-byte fixed part of a box.
        assertNull(KidExtractor.extractKidList(new byte[16]));
    }
}

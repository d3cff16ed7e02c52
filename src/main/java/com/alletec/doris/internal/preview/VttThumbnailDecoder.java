/*
 * Turns the bytes of a thumbnail VTT file into a list of cues in file order. Each cue holds its
 * start and end times in microseconds, the sprite path and the rectangle inside the sprite.
 */
package com.alletec.doris.internal.preview;

import com.google.android.exoplayer2.ParserException;
import com.google.android.exoplayer2.text.webvtt.WebvttParserUtil;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a thumbnail VTT file, whose cues each name a sprite image and a rectangle in it:
 * {@code image.jpg#xywh=0,0,160,90}. Cues without a rectangle are skipped.
 */
final class VttThumbnailDecoder {

    private static final String ARROW = "-->";
    private static final String XYWH = "#xywh=";

    List<VttThumbnailCueInfo> decode(byte[] data) throws ParserException {
        // Splitting on an optional carriage return accepts both Unix and Windows line endings.
        String[] lines = new String(data, StandardCharsets.UTF_8).split("\\r?\\n");
        if (lines.length == 0 || !lines[0].trim().startsWith("WEBVTT")) {
            throw ParserException.createForMalformedContainer("Not a WebVTT file", null);
        }
        List<VttThumbnailCueInfo> cues = new ArrayList<>();
        // The loop stops one line early, so every timing line has a payload line after it; a
        // timing line on the very last line is ignored.
        for (int i = 1; i < lines.length - 1; i++) {
            int arrow = lines[i].indexOf(ARROW);
            if (arrow < 0) {
                continue;
            }
            long startTimeUs = WebvttParserUtil.parseTimestampUs(lines[i].substring(0, arrow).trim());
            // Only the first token after the arrow is the end time, so any cue settings after it
            // are dropped.
            long endTimeUs = WebvttParserUtil.parseTimestampUs(lines[i].substring(arrow + ARROW.length()).trim().split("\\s+")[0]);
            // The pre-increment consumes the payload line, so it is never scanned as a timing
            // line.
            String payload = lines[++i].trim();
            int xywh = payload.indexOf(XYWH);
            if (xywh < 0) {
                continue;
            }
            // For image.jpg#xywh=0,0,160,90 the path is image.jpg and the rectangle is x 0, y 0,
            // width 160, height 90.
            String[] rect = payload.substring(xywh + XYWH.length()).split(",");
            if (rect.length != 4) {
                continue;
            }
            try {
                cues.add(new VttThumbnailCueInfo(startTimeUs, endTimeUs, payload.substring(0, xywh),
                        Integer.parseInt(rect[0].trim()), Integer.parseInt(rect[1].trim()),
                        Integer.parseInt(rect[2].trim()), Integer.parseInt(rect[3].trim())));
            } catch (NumberFormatException e) {
                // A rectangle whose four parts are not integers fails the whole decode, while a
                // missing or short rectangle only skips its cue.
                throw ParserException.createForMalformedContainer("Bad thumbnail rectangle: " + payload, e);
            }
        }
        return cues;
    }
}

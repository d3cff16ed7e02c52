/*
 * Walks every period, adaptation set and representation of a parsed DASH manifest, in that nested
 * order, to collect either each representation's format or the distinct key IDs found in their DRM
 * scheme data. Both methods keep no state and build a new list on each call.
 */
package com.telrorix.shield.downloads.dash;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.drm.DrmInitData;
import com.google.android.exoplayer2.extractor.mp4.KidExtractor;
import com.google.android.exoplayer2.source.dash.manifest.AdaptationSet;
import com.google.android.exoplayer2.source.dash.manifest.DashManifest;
import com.google.android.exoplayer2.source.dash.manifest.Period;
import com.google.android.exoplayer2.source.dash.manifest.Representation;

import java.util.ArrayList;
import java.util.List;

public class DashManifestHelper {
    /**
     * Returns one entry per representation across the whole manifest, ordered by period, then
     * adaptation set, then representation. Equal formats in different representations are all
     * kept, and a manifest with no periods gives an empty list.
     */
    public static List<Format> getFormats(DashManifest manifest) {
        final List<Format> formatList = new ArrayList<>();
        final int periodCount = manifest.getPeriodCount();
        for (int periodIndex = 0; periodIndex < periodCount; periodIndex++) {
            Period period = manifest.getPeriod(periodIndex);
            for (AdaptationSet adaptationSet : period.adaptationSets) {
                List<Representation> representations = adaptationSet.representations;
                for (Representation representation : representations) {
                    Format format = representation.format;
                    formatList.add(format);
                }
            }
        }
        return formatList;
    }

    /**
     * Collects key IDs in first-seen order without duplicates, so if two representations carry
     * scheme data yielding the same ID, the ID appears once. Representations without a format or
     * DRM init data, and scheme data without a payload, are skipped.
     */
    public static List<String> getDefaultKIds(DashManifest manifest) {
        final List<String> defaultKidList = new ArrayList<>();
        final int periodCount = manifest.getPeriodCount();
        for (int periodIndex = 0; periodIndex < periodCount; periodIndex++) {
            Period period = manifest.getPeriod(periodIndex);
            for (AdaptationSet adaptationSet : period.adaptationSets) {
                List<Representation> representations = adaptationSet.representations;
                for (Representation representation : representations) {
                    if (representation.format != null && representation.format.drmInitData != null) {
                        DrmInitData drmInitData = representation.format.drmInitData;
                        int count = drmInitData.schemeDataCount;
                        for (int i = 0; i < count; i++) {
                            DrmInitData.SchemeData schemeData = drmInitData.get(i);
                            if (schemeData != null && schemeData.data != null) {
                                // A null array is skipped, so such a payload adds nothing to the
                                // list.
                                String[] kids = KidExtractor.extractKidList(schemeData.data);
                                if (kids != null) {
                                    for (String kid : kids) {
                                        // The linear contains check keeps the list unique while
                                        // preserving insertion order.
                                        if (!defaultKidList.contains(kid))
                                            defaultKidList.add(kid);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return defaultKidList;
    }
}

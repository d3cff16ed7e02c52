/*
 * Builds display names for tracks from their Format. For audio, a non-empty label wins; otherwise
 * it uses the language display name joined with any role names, and it falls back to the "unknown"
 * string. Every other track type is named by the parent provider. The private helpers each return
 * "" when they have nothing to add, so joinWithSeparator can skip empty parts.
 */
package com.alletec.doris.ui.trackselection;

import android.content.res.Resources;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.alletec.doris.ui.R;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.ui.DefaultTrackNameProvider;
import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;

import java.util.Locale;

/**
 * Provides human readable names for tracks based on information contained in the {@link Format}.
 */
public class ExoDorisTrackNameProvider extends DefaultTrackNameProvider {

  /**
   * Kept locally so the private helpers can read string resources.
   */
  private final Resources resources;

  /** @param resources Resources used to get strings. */
  public ExoDorisTrackNameProvider(Resources resources) {
    super(resources);
    this.resources = Assertions.checkNotNull(resources);
  }

  @Override
  public String getTrackName(Format format) {
    // Works out the type from the MIME type, codecs or sample fields, so an audio track with no
    // MIME type can still be named here.
    int trackType = inferPrimaryTrackType(format);
    if (trackType == C.TRACK_TYPE_AUDIO) {
      String trackName = buildLabelOrLanguageString(format);
      // An empty result means there was no label, no usable language and no role flag.
      return trackName.length() == 0
              ? resources.getString(R.string.exo_track_unknown)
              : trackName;
    } else {
      return super.getTrackName(format);
    }
  }

  private String buildLabelOrLanguageString(Format format) {
    String label = buildLabelString(format);
    String language = buildLanguageString(format);
    String role = buildRoleString(format);
    String languageAndRole = joinWithSeparator(language, role);
    // All three parts are built, but the language and role are only used when the label is empty.
    return TextUtils.isEmpty(label) ? languageAndRole : label;
  }

  private String buildLabelString(Format format) {
    return TextUtils.isEmpty(format.label) ? "" : format.label;
  }

  private String buildLanguageString(Format format) {
    @Nullable String language = format.language;
    // An undetermined language code is treated like a missing one and adds nothing.
    if (TextUtils.isEmpty(language) || C.LANGUAGE_UNDETERMINED.equals(language)) {
      return "";
    }
    // Before API 21 the tag goes straight into the Locale constructor as a language, so region
    // subtags are not parsed.
    Locale languageLocale =
            Util.SDK_INT >= 21 ? Locale.forLanguageTag(language) : new Locale(language);
    return languageLocale.getDisplayName();
  }

  /**
   * Appends each matching role in a fixed order. For example, alternate plus commentary flags give
   * join(join("", alternate), commentary).
   */
  private String buildRoleString(Format format) {
    String roles = "";
    if ((format.roleFlags & C.ROLE_FLAG_ALTERNATE) != 0) {
      roles = joinWithSeparator(roles, resources.getString(R.string.exo_track_role_alternate));
    }
    if ((format.roleFlags & C.ROLE_FLAG_SUPPLEMENTARY) != 0) {
      roles = joinWithSeparator(roles, resources.getString(R.string.exo_track_role_supplementary));
    }
    if ((format.roleFlags & C.ROLE_FLAG_COMMENTARY) != 0) {
      roles = joinWithSeparator(roles, resources.getString(R.string.exo_track_role_commentary));
    }
    // Caption and music-and-sound description flags share a single closed-captions name, added
    // once.
    if ((format.roleFlags & (C.ROLE_FLAG_CAPTION | C.ROLE_FLAG_DESCRIBES_MUSIC_AND_SOUND)) != 0) {
      roles = joinWithSeparator(roles, resources.getString(R.string.exo_track_role_closed_captions));
    }
    return roles;
  }

  /**
   * join("", "X") returns "X", join("X", "") returns "X", and only two non-empty parts are
   * formatted through the list resource.
   */
  private String joinWithSeparator(String first, String second) {
    if (first.length() == 0) {
      return second;
    } else {
      return second.length() == 0 ? first : resources.getString(R.string.exo_item_list, first, second);
    }
  }

  /**
   * Tries each source in turn: MIME type, then codecs, then size fields, then audio fields. Video
   * checks come before audio checks, so a format with both width and channel count counts as
   * video.
   */
  private static int inferPrimaryTrackType(Format format) {
    int trackType = MimeTypes.getTrackType(format.sampleMimeType);
    if (trackType != C.TRACK_TYPE_UNKNOWN) {
      return trackType;
    }
    // Try to infer a handled track type from the codecs.
    if (MimeTypes.getVideoMediaMimeType(format.codecs) != null) {
      return C.TRACK_TYPE_VIDEO;
    }
    if (MimeTypes.getAudioMediaMimeType(format.codecs) != null) {
      return C.TRACK_TYPE_AUDIO;
    }
    // Otherwise attempt to infer the track type from the width and height of the format.
    if (format.width != Format.NO_VALUE || format.height != Format.NO_VALUE) {
      return C.TRACK_TYPE_VIDEO;
    }
    // Then from the channel count and sample rate.
    if (format.channelCount != Format.NO_VALUE || format.sampleRate != Format.NO_VALUE) {
      return C.TRACK_TYPE_AUDIO;
    }
    return C.TRACK_TYPE_UNKNOWN;
  }
}

package com.alletec.doris.util;

import android.media.MediaCodec;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.source.BehindLiveWindowException;
import com.google.android.exoplayer2.upstream.HttpDataSource;

/**
 * Tells what kind of error a playback error is, from its code and its causes.
 */
public final class DorisExceptionUtil {

    /** A source error: loading again may play. */
    public static final int ERROR_TYPE_SOURCE = 0;
    public static final int ERROR_TYPE_RENDERER = 1;
    public static final int ERROR_TYPE_DRM = 2;
    public static final int ERROR_TYPE_UNEXPECTED = 3;

    private DorisExceptionUtil() {
    }

    /**
     * The cause chain is checked as well, so the exception still counts when it arrives wrapped
     * under another code.
     */
    public static boolean isBehindLiveWindow(PlaybackException error) {
        return error.errorCode == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
                || findCause(error, BehindLiveWindowException.class) != null;
    }

    /**
     * True when the device's DRM security level cannot play the content (its output protection or
     * security is insufficient).
     */
    public static boolean isSecurityLevelException(PlaybackException error) {
        MediaCodec.CryptoException cryptoException = findCause(error, MediaCodec.CryptoException.class);
        return cryptoException != null
                && (cryptoException.getErrorCode() == MediaCodec.CryptoException.ERROR_INSUFFICIENT_OUTPUT_PROTECTION
                || cryptoException.getErrorCode() == MediaCodec.CryptoException.ERROR_INSUFFICIENT_SECURITY);
    }

    /**
     * True when a request was answered with HTTP 401 or 403.
     */
    public static boolean isUnauthorizedException(PlaybackException error) {
        HttpDataSource.InvalidResponseCodeException responseCodeException =
                findCause(error, HttpDataSource.InvalidResponseCodeException.class);
        return responseCodeException != null
                && (responseCodeException.responseCode == 401 || responseCodeException.responseCode == 403);
    }

    /**
     * ERROR_TYPE_SOURCE (0) for errors of loading or parsing the media, which may play when loaded
     * again; ERROR_TYPE_RENDERER, ERROR_TYPE_DRM or ERROR_TYPE_UNEXPECTED otherwise.
     */
    public static int getErrorType(PlaybackException error) {
        // The ranges follow PlaybackException's code groups: 2xxx input and output, 3xxx parsing,
        // 4xxx decoding, 5xxx audio output, 6xxx DRM. Timeout and behind-live-window are 1xxx
        // codes, so they are named on their own. A code of 5001 therefore gives
        // ERROR_TYPE_RENDERER, and 7000 or above gives ERROR_TYPE_UNEXPECTED.
        int code = error.errorCode;
        if (code == PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW
                || code == PlaybackException.ERROR_CODE_TIMEOUT
                || (code >= 2000 && code < 4000)) {
            return ERROR_TYPE_SOURCE;
        } else if (code >= 4000 && code < 6000) {
            return ERROR_TYPE_RENDERER;
        } else if (code >= 6000 && code < 7000) {
            return ERROR_TYPE_DRM;
        }
        return ERROR_TYPE_UNEXPECTED;
    }

    /**
     * Starts with error itself and returns the outermost throwable of the type, or null when none
     * matches.
     */
    private static <T extends Throwable> T findCause(Throwable error, Class<T> type) {
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            if (type.isInstance(cause)) {
                return type.cast(cause);
            }
        }
        return null;
    }
}

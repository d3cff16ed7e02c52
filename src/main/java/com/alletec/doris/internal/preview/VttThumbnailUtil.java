/*
 * Builds the absolute URL of a thumbnail sprite image from the URL of the VTT file that references
 * it. Absolute http(s) paths are kept; otherwise the path is joined to the VTT's folder after
 * dropping any leading folders of the path that the folder already ends with, so the same
 * directory is not repeated.
 */
package com.alletec.doris.internal.preview;

import android.net.Uri;
import android.text.TextUtils;

public class VttThumbnailUtil {

    private static final String SEPARATOR = "/";

    private VttThumbnailUtil() {
    }

    public static String buildImageUrl(String vttUrl, String imagePath) {
        if (imagePath == null) {
            return vttUrl;
        }
        if (vttUrl == null) {
            return imagePath;
        }
        if (imagePath.startsWith("http://") || imagePath.startsWith("https://")) {
            return imagePath;
        }
        String relativePath = removeLeftSeparator(imagePath);
        String imageServer = parseImageServer(vttUrl);
        String[] imageServerPaths = imageServer == null ? new String[0] : imageServer.split(SEPARATOR);
        String[] relativePaths = relativePath.split(SEPARATOR);
        StringBuilder builder = new StringBuilder(imageServer == null ? "" : imageServer);
        if (imageServerPaths.length <= 3 || relativePaths.length <= 1) {
            return builder.append(relativePath).toString();
        }
        // Drop the leading part of the relative path that repeats folders already in the server path.
        for (int i = 0; i < imageServerPaths.length; i++) {
            if (imageServerPaths[i].equals(relativePaths[0])) {
                int serverIndex = i;
                int relativeIndex = 0;
                int length = 0;
                while (relativeIndex < relativePaths.length && serverIndex < imageServerPaths.length) {
                    if (TextUtils.isEmpty(relativePaths[relativeIndex])) {
                        // The empty part's separator is part of the text to drop.
                        length++;
                        relativeIndex++;
                        continue;
                    }
                    if (TextUtils.isEmpty(imageServerPaths[serverIndex])) {
                        serverIndex++;
                        continue;
                    }
                    if (relativePaths[relativeIndex].equals(imageServerPaths[serverIndex])) {
                        length += relativePaths[relativeIndex].length() + 1;
                        relativeIndex++;
                        serverIndex++;
                    } else {
                        // A mismatch means no overlap from this start; the loop goes on to the
                        // next server part equal to the first relative part.
                        length = 0;
                        break;
                    }
                }
                if (length > 0) {
                    return builder.append(relativePath.substring(length)).toString();
                }
            }
        }
        return builder.append(relativePath).toString();
    }

    /**
     * Strips every leading slash because the server folder it is joined to already ends in one.
     */
    private static String removeLeftSeparator(String url) {
        if (url != null && url.startsWith(SEPARATOR)) {
            return removeLeftSeparator(url.substring(1));
        }
        return url;
    }

    private static String parseImageServer(String vttUrl) {
        if (TextUtils.isEmpty(vttUrl)) {
            return null;
        }

        Uri uri = Uri.parse(vttUrl);
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(uri.getScheme())) {
            builder.append(uri.getScheme()).append("://");
        } else {
            builder.append("http").append("://");
        }
        builder.append(uri.getAuthority() == null ? "" : uri.getAuthority()).append("/");

        if (!TextUtils.isEmpty(uri.getPath())) {
            // Removes the last segment only, so a folder with the same text is kept.
            String folder = uri.getPath().substring(0, uri.getPath().lastIndexOf(uri.getLastPathSegment()));
            if (folder.startsWith("/")) {
                builder.append(folder, 1, folder.length());
            } else {
                builder.append(folder);
            }
            if (!folder.endsWith("/")) {
                builder.append("/");
            }
        }

        return builder.toString();
    }
}

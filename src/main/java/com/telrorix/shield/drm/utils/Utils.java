/*
 * Turns DRM details into request values: a system name for a scheme or UUID, a Base64 DRM info
 * header, and a bearer Authorization header taken from an action token.
 */
package com.telrorix.shield.drm.utils;

import android.text.TextUtils;
import android.util.Base64;

import com.telrorix.shield.drm.entity.ActionToken;
import com.google.android.exoplayer2.C;

import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    public static String DRM_SCHEME = "widevine";

    public static String createXDrmInfoHeader(String system, List kids) {
        JSONObject drmInfo = new JSONObject();
        try {
            drmInfo.put("system", system);
            drmInfo.put("key_ids", new JSONArray(kids));
            // Yields Base64 of JSON such as {"system":"com.widevine.alpha","key_ids":[...]} on one
            // line, since NO_WRAP adds no newlines; returns null if building the JSON fails.
            return Base64.encodeToString(drmInfo.toString().getBytes(), Base64.NO_WRAP);
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Both overloads recognise only Widevine; any other UUID or scheme, including null, yields
     * "unknown".
     */
    public static String getSystem(UUID uuid) {
        if (C.WIDEVINE_UUID.equals(uuid)) {
            return "com.widevine.alpha";
        } else {
            return "unknown";
        }
    }

    public static String getSystem(String drmScheme) {
        if (DRM_SCHEME.equals(drmScheme)) {
            return "com.widevine.alpha";
        } else {
            return "unknown";
        }
    }

    public static HashMap<String, String> getParams(ActionToken actionToken) {
        HashMap<String, String> params = new HashMap<>();
        // A null or empty token leaves the map empty, so no Authorization header is sent; token
        // "abc" gives "Bearer abc".
        if (!TextUtils.isEmpty(actionToken.getCroToken())) {
            params.put("Authorization", getAuthorisation(actionToken.getCroToken()));
        }
        return params;
    }

    public static String getAuthorisation(String token) {
        return String.format("Bearer %s", token);
    }

}

/*
 * Holds what is needed to fetch and license protected content, read from and written to JSON by
 * Gson under the annotated key names. One constructor fills the online fields (id, content URL,
 * license server, token, scheme); the other fills only the scheme and an offline license.
 */
package com.telrorix.shield.drm.entity;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class ActionToken {
    @SerializedName("id")
    private String id;
    @SerializedName("contentUrl")
    private String contentUrl;
    @SerializedName("licensingServerUrl")
    private String licensingServerUrl;
    @SerializedName("croToken")
    private String croToken;
    @SerializedName("drmScheme")
    private String drmScheme;
    @SerializedName("offlineLicense")
    private String offlineLicense;


    public ActionToken(String id, String contentUrl, String licensingServerUrl, String croToken, String drmScheme) {
        this.id = id;
        this.contentUrl = contentUrl;
        this.licensingServerUrl = licensingServerUrl;
        this.croToken = croToken;
        this.drmScheme = drmScheme;
    }

    public ActionToken(String drmScheme, String offlineLicense) {
        this.drmScheme = drmScheme;
        this.offlineLicense = offlineLicense;
    }

    public String getId() {
        return id;
    }

    public String getContentUrl() {
        return contentUrl;
    }

    public String getLicensingServerUrl() {
        return licensingServerUrl;
    }

    public String getCroToken() {
        return croToken;
    }

    public String getDrmScheme() {
        return drmScheme;
    }

    public String getOfflineLicense() {
        return offlineLicense;
    }

    /**
     * Gson leaves out null fields by default, so a token from the offline constructor serialises
     * to just drmScheme and offlineLicense.
     */
    public String toJson() {
        Gson gson = new Gson();
        return gson.toJson(this);
    }

    public static ActionToken fromJson(String action){
        Gson gson = new Gson();
        // Keys missing from the JSON leave their fields null, and a null string gives a null
        // token.
        return gson.fromJson(action, ActionToken.class);
    }

    public boolean checkIsValid() {
        // All five online fields must be non-empty and offlineLicense is not checked, so a token
        // built with the offline constructor always fails.
        return !TextUtils.isEmpty(licensingServerUrl) && !TextUtils.isEmpty(croToken) && !TextUtils.isEmpty(drmScheme) && !TextUtils.isEmpty(id) && !TextUtils.isEmpty(contentUrl);
    }



}

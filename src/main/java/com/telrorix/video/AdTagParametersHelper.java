package com.telrorix.video;

import android.content.Context;

import com.alletec.doris.entity.AdTagParameters;
import com.alletec.doris.entity.AdTagParametersBuilder;

import java.util.Map;

/**
 * Builds the ad tag parameters of JavaScript's map, whose keys are the parameters' names
 * (custParams, descriptionUrl...). The app's id and name fill msid and an when the map has none.
 */
public final class AdTagParametersHelper {

    private AdTagParametersHelper() {
    }

    /**
     * Never null: a null map gives parameters with only the app's id and name.
     */
    public static AdTagParameters createAdTagParameters(Context context, Map<String, Object> map) {
        // Read first, so a value from JavaScript wins over the app's package name and label below.
        String msid = string(map, "msid");
        String an = string(map, "an");
        // Every key is optional, and a missing or null one leaves that parameter null. Non-string
        // values become text, so true becomes "true".
        return new AdTagParametersBuilder()
                .setIu(string(map, "iu"))
                .setCustParams(string(map, "custParams"))
                .setSz(string(map, "sz"))
                .setTfcd(string(map, "tfcd"))
                .setDescriptionUrl(string(map, "descriptionUrl"))
                .setPpid(string(map, "ppid"))
                .setPtpl(string(map, "ptpl"))
                .setPtpln(string(map, "ptpln"))
                .setCiuSzs(string(map, "ciuSzs"))
                .setMpt(string(map, "mpt"))
                .setMpv(string(map, "mpv"))
                .setNpa(string(map, "npa"))
                .setRdid(string(map, "rdid"))
                .setIdtype(string(map, "idtype"))
                .setIsLat(string(map, "isLat"))
                .setSessionUpdateUrl(string(map, "sessionUpdateUrl"))
                .setVconp(string(map, "vconp"))
                .setVpa(string(map, "vpa"))
                .setVpmute(string(map, "vpmute"))
                .setOutput(string(map, "output"))
                .setPp(string(map, "pp"))
                .setUrl(string(map, "url"))
                .setMsid(msid != null ? msid : context.getPackageName())
                .setAn(an != null ? an : String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager())))
                .build();
    }

    private static String string(Map<String, Object> map, String key) {
        // A null map acts as an empty one, so every lookup gives null.
        Object value = map == null ? null : map.get(key);
        // Numbers keep Java's text form. A Double 1.0 becomes "1.0", not "1", and an Integer 1
        // becomes "1".
        return value == null ? null : String.valueOf(value);
    }
}

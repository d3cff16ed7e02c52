/*
 * Provides static helpers for configuring an OkHttp client: an RFC 1123 date formatter, a
 * delimiter scanner, a TLS socket factory paired with its trust manager, a hostname verifier, a
 * DNS resolver and a cookie jar. The trust manager and hostname verifier forward every decision to
 * the platform defaults. The resolver returns IPv4 addresses ahead of other addresses. The cookie
 * jar stores cookies in a java.net.CookieManager, turning OkHttp cookies into Set-Cookie strings
 * on save and parsing Cookie headers back into OkHttp cookies on load. The cookie serializer uses
 * format and the cookie parser uses delimiterOffset.
 */
package com.alletec.doris.upstream;

import android.util.Pair;

import com.google.android.exoplayer2.util.Log;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.internal.Util;

public class DorisOkhttpHelper {
    private static final String TAG = "DorisOkhttpHelper";
    /**
     * Goes through the thread-local formatter because SimpleDateFormat keeps mutable state, so
     * each thread formats with its own instance; new Date(0) gives "Thu, 01 Jan 1970 00:00:00
     * GMT".
     */
    public static String format(Date value){
        return STANDARD_DATE_FORMAT.get().format(value);
    }
    private static final ThreadLocal<DateFormat> STANDARD_DATE_FORMAT =
            new ThreadLocal<DateFormat>() {
                @Override protected DateFormat initialValue() {
                    // HTTP date in RFC 1123 form, always in GMT.
                    DateFormat rfc1123 = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
                    // Strictness affects only parsing, and this class only ever formats.
                    rfc1123.setLenient(false);
                    // Pinning the zone to UTC makes the literal 'GMT' suffix match the zone the
                    // fields are actually rendered in, whatever the device's default zone.
                    rfc1123.setTimeZone(Util.UTC);
                    return rfc1123;
                }
            };

    /**
     * Returns the index of the first character in [pos, limit) that appears in delimiters, or
     * limit if none does, so limit doubles as the end of the last token; for "a=b;c" with pos 0,
     * limit 5 and ";," it returns 3, and it returns limit at once when pos >= limit.
     */
    public static int delimiterOffset(String input, int pos, int limit, String delimiters) {
        for (int i = pos; i < limit; i++) {
            if (delimiters.indexOf(input.charAt(i)) != -1) return i;
        }
        return limit;
    }

    /**
     * Only static members and nested types are meant to be used, so instances are blocked.
     */
    private DorisOkhttpHelper() {
    }

    /**
     * Returns the socket factory together with the trust manager it was built on, matching the
     * pair that OkHttp's builder takes. Any failure is logged and caught here, and either element
     * of the pair may then be null, including the manager when the platform trust manager cannot
     * be loaded, so callers must check both.
     */
    public static Pair<SSLSocketFactory, X509TrustManager> createSSLSocketFactory() {
        SSLSocketFactory ssfFactory = null;
        TrustAllManager trustAllCerts = null;
        try {
            SSLContext sc = SSLContext.getInstance("TLS");
            trustAllCerts = new TrustAllManager();
            // Null key managers mean no client certificate is presented; the single trust manager
            // decides all server trust.
            sc.init(null, new TrustManager[]{trustAllCerts}, new SecureRandom());

            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
            Log.e(TAG, "fail to create ssl socket factory", e);
        }
        return new Pair<>(ssfFactory, trustAllCerts);
    }

    /**
     * Adds no policy of its own: each check and the accepted-issuer list come straight from the
     * platform default X509TrustManager.
     */
    public static class TrustAllManager implements X509TrustManager {

        /**
         * Resolved once per instance at construction, so constructing one throws
         * IllegalStateException when no default trust manager is available.
         */
        private final X509TrustManager delegate = platformTrustManager();

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            delegate.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException {
            delegate.checkServerTrusted(chain, authType);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return delegate.getAcceptedIssuers();
        }

        /**
         * Initialising with a null KeyStore loads the system default trust store; the first
         * X509TrustManager found is returned, and a lookup error or a missing one becomes an
         * IllegalStateException.
         */
        private static X509TrustManager platformTrustManager() {
            try {
                TrustManagerFactory tmf =
                        TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init((KeyStore) null);
                for (TrustManager tm : tmf.getTrustManagers()) {
                    if (tm instanceof X509TrustManager) {
                        return (X509TrustManager) tm;
                    }
                }
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("Unable to load default trust manager", e);
            }
            throw new IllegalStateException("No default X509TrustManager available");
        }
    }

    public static class TrustAllHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            // The default verifier is read on every call, so a later
            // HttpsURLConnection.setDefaultHostnameVerifier takes effect here too.
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    }

    public static class ApiDns implements Dns {

        @Override
        public List<InetAddress> lookup(String hostname) throws UnknownHostException {
            if (hostname == null) {
                throw new UnknownHostException("hostname == null");
            }
            try {
                List<InetAddress> addresses = new ArrayList<>();
                // Inserting IPv4 addresses at index 0 puts them first but reverses their order,
                // while other addresses keep theirs: [v4a, v6, v4b] becomes [v4b, v4a, v6].
                for (InetAddress address : InetAddress.getAllByName(hostname)) {
                    if (address instanceof Inet4Address) {
                        addresses.add(0, address);
                    } else {
                        addresses.add(address);
                    }
                }
                return addresses;
            } catch (NullPointerException e) {
                UnknownHostException unknownHostException =
                        new UnknownHostException("Broken system behaviour");
                unknownHostException.initCause(e);
                throw unknownHostException;
            }
        }
    }

    public static class JavaNetCookieJar implements CookieJar {
        /**
         * With a null store CookieManager uses its default in-memory store, so cookies live only
         * as long as this jar; ACCEPT_ALL stores cookies for any domain.
         */
        private final CookieManager cookieHandler = new CookieManager(null, CookiePolicy.ACCEPT_ALL);

        @Override public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {

            // Each cookie becomes one Set-Cookie style string, and all of them go under one header
            // for CookieManager.put.
            List<String> cookieHeaders = new ArrayList<>();
            for (Cookie cookie : cookies) {
                cookieHeaders.add(toString(cookie));
            }
            Map<String, List<String>> headers = Collections.singletonMap("Set-Cookie", cookieHeaders);
            try {
                cookieHandler.put(url.uri(), headers);
            } catch (IOException e) {
                // resolve("/...") replaces the path and query, so the log shows only scheme and
                // host.
                Log.w(TAG, "Saving cookies failed for " + url.resolve("/..."), e);
            }
        }

        @Override public List<Cookie> loadForRequest(HttpUrl url) {
            Map<String, List<String>> headers = Collections.emptyMap();
            Map<String, List<String>> cookieHeaders;
            try {
                // No request headers are passed; the manager answers with a map whose Cookie
                // entries hold the matching stored cookies.
                cookieHeaders = cookieHandler.get(url.uri(), headers);
            } catch (IOException e) {
                Log.w(TAG, "Loading cookies failed for " + url.resolve("/..."), e);
                return Collections.emptyList();
            }

            // Created only when a Cookie header value exists, so a miss returns the shared
            // immutable empty list.
            List<Cookie> cookies = null;
            for (Map.Entry<String, List<String>> entry : cookieHeaders.entrySet()) {
                String key = entry.getKey();
                if (("Cookie".equalsIgnoreCase(key) || "Cookie2".equalsIgnoreCase(key))
                        && !entry.getValue().isEmpty()) {

                    for (String header : entry.getValue()) {
                        if (cookies == null) cookies = new ArrayList<>();
                        cookies.addAll(decodeHeaderAsJavaNetCookies(url, header));
                    }
                }
            }

            return cookies != null
                    ? Collections.unmodifiableList(cookies)
                    : Collections.<Cookie>emptyList();
        }

        /**
         * Splits a Cookie header into name=value pairs on ';' or ','. For `$Version="1"; a="x";
         * b`, $Version is skipped, a gets value x, and b has no '=' and gets an empty value. Each
         * result carries only name, value and the request host as domain.
         */
        private List<Cookie> decodeHeaderAsJavaNetCookies(HttpUrl url, String header) {
            List<Cookie> result = new ArrayList<>();
            int headerLength = header.length();

            // pos jumps past each delimiter in the loop update, so the $-skip's continue still
            // advances; the loop ends once pairEnd reaches headerLength.
            for (int pos = 0, pairEnd; pos < headerLength; pos = pairEnd + 1) {
                pairEnd = delimiterOffset(header, pos, headerLength, ";,");
                // The search for '=' stops at pairEnd, so an '=' in a later pair is never taken
                // for this one.
                int equalsSign = delimiterOffset(header, pos, pairEnd, "=");
                String name = Util.trimSubstring(header, pos, equalsSign);
                if (name.startsWith("$")) continue;

                // We have either name=value or just a name.
                String value = equalsSign < pairEnd
                        ? Util.trimSubstring(header, equalsSign + 1, pairEnd)
                        : "";

                // If the value is "quoted", drop the quotes.
                if (value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }

                result.add(new Cookie.Builder()
                        .name(name)
                        .value(value)
                        .domain(url.host())
                        .build());
            }

            return result;
        }

        /** Convert a cookie to a string with RFC 2965 (Version 1). */
        private String toString(Cookie cookie) {
            StringBuilder header = new StringBuilder();
            header.append(cookie.name());
            header.append('=');
            header.append(cookie.value());
            if (cookie.persistent()) {
                // An expiry of Long.MIN_VALUE is written as max-age=0, marking the cookie as
                // already expired instead of formatting a date near the minimum long value.
                if (cookie.expiresAt() == Long.MIN_VALUE) {
                    header.append("; max-age=0");
                } else {
                    header.append("; expires=").append(DorisOkhttpHelper.format(new Date(cookie.expiresAt())));
                }
            }
            // Only domain cookies get a domain attribute, written with a leading dot; host-only
            // cookies omit it, leaving the store to bind them to the response host.
            if (!cookie.hostOnly()) {
                header.append("; domain=");
                header.append(".");
                header.append(cookie.domain());
            }
            header.append("; path=").append(cookie.path());
            if (cookie.secure()) header.append("; secure");
            if (cookie.httpOnly()) header.append("; httponly");
            return header.toString();
        }
    }

}

/*
 * Robolectric tests that drive the shield module's promise API against a local backend serving
 * test media, checking what the module requests, what it stores and which events it sends to
 * JavaScript. setUp builds everything anew for each test: it resets the process singletons and
 * ExoPlayer's static helper map by reflection, starts the backend, then builds the module from its
 * package, configures it, logs in and starts download notifications. Every call answers through a
 * TestPromise. await and the other waiting helpers keep feeding queued service start intents to
 * one DownloadService controller, as a device would, until their condition holds. Events are kept
 * as "name firstArgument" strings, and backend requests are filtered by path prefix.
 */
package com.telrorix.shield;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.NetworkCapabilities;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.ixvotro.testing.TestMedia;
import com.telrorix.shield.downloads.DownloadProviderImpl;
import com.telrorix.shield.downloads.DownloadService;
import com.telrorix.shield.downloads.entity.AssetData;
import com.telrorix.shield.downloads.entity.DiceShieldError;
import com.telrorix.shield.downloads.manager.DlmWrapper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class RNDiceShieldModuleTest {
    /**
     * The Robolectric application for this test, shared by the module, the download manager
     * singleton and the shadowed services.
     */
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Each entry is the emitted event name, a space and the first string of the argument array,
     * for example "tokenExpired not-issued".
     */
    private final List<String> events = new ArrayList<>();
    private BackendServer backend;
    private RNDiceShieldModule module;
    /**
     * Null until runStartedServices sees the first start intent; tearDown destroys it only if it
     * was ever built.
     */
    private ServiceController<DownloadService> downloadService;

    /** JavaScript's side of a call: the promise's answer. */
    private static final class TestPromise implements Promise {
        /**
         * Volatile because await polls these from the test thread while the module may answer from
         * another thread.
         */
        volatile boolean settled;
        volatile Object value;
        volatile Throwable error;

        @Override
        public void resolve(Object value) {
            // value is written before settled, so once a reader sees settled true the value (or
            // error) is visible to it as well.
            this.value = value;
            settled = true;
        }

        @Override
        public void reject(Throwable throwable) {
            error = throwable;
            settled = true;
        }
    }

    @Before
    public void setUp() throws Exception {
        // The singletons of the process under test start anew with each test's app.
        for (Class<?> type : new Class<?>[]{DlmWrapper.class, DownloadProviderImpl.class}) {
            // Nulling INSTANCE makes the next getInstance call build a fresh object bound to this
            // test's Application, not one left over from an earlier test.
            Field instance = type.getDeclaredField("INSTANCE");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // ExoPlayer's DownloadService keeps its helpers in a static map keyed by service class; a
        // helper left from an earlier test would tie the new service to a download manager built
        // on a dead context.
        Field helpers = com.google.android.exoplayer2.offline.DownloadService.class.getDeclaredField("downloadManagerHelpers");
        helpers.setAccessible(true);
        ((Map<?, ?>) helpers.get(null)).clear();
        // Wi-Fi is the active network before the download manager exists, so its first look at the
        // network sees Wi-Fi.
        TestMedia.connectNetwork(context, NetworkCapabilities.TRANSPORT_WIFI);
        // Serves the files under src/test/resources/media; backend.url() gives the base address
        // every later call uses.
        backend = new BackendServer(0, new File("src/test/resources/media"));
        backend.start();
        ReactApplicationContext reactContext = new ReactApplicationContext(context);
        // args[0] is the event name and args[1] its argument array; only the first string of that
        // array is kept.
        reactContext.addJavaScriptListener((jsModule, method, args) ->
                events.add(args[0] + " " + ((ReadableArray) args[1]).getString(0)));
        // The package's first native module is the shield module; getName checks that the cast
        // picked the right one.
        module = (RNDiceShieldModule) new RNDiceShieldPackage().createNativeModules(reactContext).get(0);
        assertEquals("RNDiceShield", module.getName());
        // Base URL, realm, API key, device id and one extra header; the first test expects each of
        // these as a request header.
        module.setup(backend.url(), "dce.test", "api-key", "device-1", JavaOnlyMap.from(Map.of("X-Extra", "extra")));
        // A token the backend really issued, so the first download requests are authorised.
        module.setToken(TestMedia.login(backend.url()).getString("authorisationToken"));
        module.startDownloadsNotifications();
        // The device starts the download service the module asked for.
        runStartedServices();
        // Runs work the module posted to the main thread while starting up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The download manager's thread finishes these steps before a test begins, so no late
        // onIdle lands among the test's own commands.
        com.google.android.exoplayer2.offline.DownloadManager downloadManager = DlmWrapper.getInstance(context).getDownloadManager();
        // The condition runs again and again until it holds, and each round first hands any newly
        // queued start intents to the service.
        TestMedia.runUntil(() -> {
            runStartedServices();
            return downloadManager.isInitialized() && downloadManager.isIdle();
        });
    }

    @After
    public void tearDown() {
        // Null when no test step ever started the download service.
        if (downloadService != null) {
            downloadService.destroy();
        }
        backend.stop();
    }

    /** Runs the download service the app starts, as a device would, until the promise settles. */
    private TestPromise await(TestPromise promise) {
        TestMedia.runUntil(() -> {
            runStartedServices();
            return promise.settled;
        });
        return promise;
    }

    private void runStartedServices() {
        // Drains every queued start intent: the first one builds and creates the service, and
        // later ones reuse the same controller, so one service instance gets all start commands
        // (flags 0, start id 1).
        for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null; ) {
            if (downloadService == null) {
                downloadService = Robolectric.buildService(DownloadService.class, intent).create();
            }
            downloadService.withIntent(intent).startCommand(0, 1);
        }
    }

    /**
     * Asks for download "clear" at HIGH quality in language "en", with a poster image that points
     * at a file the backend serves. It waits only for the promise, not for the download to finish.
     */
    private TestPromise addClearDownload() {
        TestPromise added = new TestPromise();
        module.addDownload("clear", "Clear match", "HIGH", "en", "widevine", "A match",
                JavaOnlyMap.from(Map.of("poster", backend.url() + "/media/subtitles.vtt")), "vtt", added);
        return await(added);
    }

    /**
     * getDownload answers with the record as a JSON string, which is parsed here.
     */
    private JSONObject record(String id) throws Exception {
        TestPromise promise = new TestPromise();
        module.getDownload(id, promise);
        return new JSONObject((String) await(promise).value);
    }

    /**
     * Looks the record up again on every round until its downloadState equals the wanted state.
     */
    private void awaitState(String id, String state) {
        TestMedia.runUntil(() -> {
            runStartedServices();
            return state.equals(record(id).optString("downloadState"));
        });
    }

    /**
     * Keeps the backend's recorded requests in the order they arrived, so get(0) is the first
     * match and the last index is the latest.
     */
    private List<BackendServer.Recorded> requests(String pathPrefix) {
        List<BackendServer.Recorded> found = new ArrayList<>();
        for (BackendServer.Recorded request : backend.requests()) {
            if (request.path.startsWith(pathPrefix)) {
                found.add(request);
            }
        }
        return found;
    }

    @Test
    public void addsAClearDownloadWithTheHeadersOfTheSetup() throws Exception {
        TestPromise added = addClearDownload();
        assertEquals(null, added.error);
        awaitState("clear", "DOWNLOADED");

        // The language "en" given to addDownload shows up as "eng" in the request path. Header
        // names are looked up in lower case.
        BackendServer.Recorded vod = requests("/api/v2/download/vod/clear/HIGH/eng").get(0);
        assertTrue(vod.headers.get("authorization").startsWith("Bearer "));
        assertEquals("dce.test", vod.headers.get("realm"));
        assertEquals("api-key", vod.headers.get("x-api-key"));
        assertEquals("device-1", vod.headers.get("x-device-id"));
        assertEquals("extra", vod.headers.get("x-extra"));
        assertEquals(1, requests("/api/v2/download/player/clear").size());
        assertFalse(requests("/media/dash/").isEmpty());
        // The tracking request is sent after the download completes, so the test waits for it
        // rather than reading it at once.
        TestMedia.runUntil(() -> !requests("/api/v2/download/track/download-clear").isEmpty());
        assertEquals("DOWNLOADED", new JSONObject(requests("/api/v2/download/track/download-clear").get(0).body).getString("action"));

        JSONObject record = record("clear");
        assertEquals("Clear match", record.getString("title"));
        String subtitles = new JSONObject(record.getString("subtitles")).getString("en");
        // The stored subtitle and poster entries are file URIs of local copies, and those files
        // must exist.
        assertTrue(new File(android.net.Uri.parse(subtitles).getPath()).exists());
        String poster = new JSONObject(record.getString("images")).getString("poster");
        assertTrue(new File(android.net.Uri.parse(poster).getPath()).exists());
        assertTrue(events.stream().anyMatch(e -> e.startsWith("downloadUpdate") && e.contains("DOWNLOADED")));
    }

    @Test
    public void listsDownloadsAndRejectsUnknownOnes() throws Exception {
        addClearDownload();
        awaitState("clear", "DOWNLOADED");

        TestPromise downloaded = new TestPromise();
        module.getDownloads("DOWNLOADED", downloaded);
        // Filtered lists hold each record as a JSON string; the only downloaded one is "clear",
        // and the PAUSED filter gives none.
        assertEquals("clear", new JSONObject(((ReadableArray) await(downloaded).value).getString(0)).getString("id"));
        TestPromise paused = new TestPromise();
        module.getDownloads("PAUSED", paused);
        assertEquals(0, ((ReadableArray) await(paused).value).size());
        TestPromise all = new TestPromise();
        module.getAllDownloads(all);
        assertEquals(1, ((ReadableArray) await(all).value).size());

        TestPromise unknown = new TestPromise();
        module.getDownload("unknown", unknown);
        // Unknown ids are rejected with a DiceShieldError whose code is downloadDoesNotExist.
        assertEquals("downloadDoesNotExist", ((DiceShieldError) await(unknown).error).getCode());
        // No quality or no language: the download is refused.
        TestPromise noQuality = new TestPromise();
        // These are rejected with a NullPointerException, and no record is added.
        module.addDownload("other", "Other", null, "en", "widevine", null, null, "vtt", noQuality);
        assertTrue(noQuality.error instanceof NullPointerException);
        TestPromise noLanguage = new TestPromise();
        module.addDownload("other", "Other", "HIGH", null, "widevine", null, null, "vtt", noLanguage);
        assertTrue(noLanguage.error instanceof NullPointerException);

        // Images and subtitles given again replace the earlier ones.
        AssetData asset = new AssetData();
        // Each setter takes a JSON object string, and the maps read back only the latest value.
        asset.setImages("{\"poster\": \"a.png\"}");
        asset.setImages("{\"poster\": \"b.png\"}");
        asset.setSubtitles("{\"en\": \"a.vtt\"}");
        asset.setSubtitles("{\"en\": \"b.vtt\"}");
        assertEquals("b.png", asset.getImagesMap().get("poster"));
        assertEquals("b.vtt", asset.getSubtitlesMap().get("en"));
    }

    @Test
    public void pausesResumesCancelsAndRemoves() throws Exception {
        // Cancelling with nothing queued still resolves without error.
        TestPromise cancelNothing = new TestPromise();
        module.cancelAllDownloads(cancelNothing);
        assertEquals(null, await(cancelNothing).error);

        TestPromise pauseAll = new TestPromise();
        module.pauseAllDownloads(pauseAll);
        await(pauseAll);
        // While all downloads are paused, adding is rejected; resumeAllDownloads lifts that before
        // the next add.
        TestPromise refused = addClearDownload();
        assertNotNull(refused.error);
        TestPromise resumeAll = new TestPromise();
        module.resumeAllDownloads(resumeAll);
        await(resumeAll);

        addClearDownload();
        TestPromise pause = new TestPromise();
        module.pauseDownload("clear", pause);
        assertEquals(null, await(pause).error);
        TestPromise resume = new TestPromise();
        module.resumeDownload("clear", resume);
        assertEquals(null, await(resume).error);
        awaitState("clear", "DOWNLOADED");
        // Waiting for the DOWNLOADED tracking call first makes sure the DELETED call that removal
        // sends is the last one recorded.
        TestMedia.runUntil(() -> !requests("/api/v2/download/track/download-clear").isEmpty());

        TestPromise removed = new TestPromise();
        module.removeDownload("clear", removed);
        assertEquals(null, await(removed).error);
        List<BackendServer.Recorded> tracking = requests("/api/v2/download/track/download-clear");
        // The latest tracking request for this download reports the removal.
        assertEquals("DELETED", new JSONObject(tracking.get(tracking.size() - 1).body).getString("action"));
        TestPromise gone = new TestPromise();
        module.getDownload("clear", gone);
        assertEquals("downloadDoesNotExist", ((DiceShieldError) await(gone).error).getCode());
    }

    @Test
    public void unauthorizedRequestWaitsForANewToken() throws Exception {
        // The backend never issued this token, so the download request it signs is refused.
        module.setToken("not-issued");
        TestPromise added = new TestPromise();
        module.addDownload("clear", "Clear match", "HIGH", "en", "widevine", "A match", null, "vtt", added);
        // The module emits tokenExpired with the refused token and leaves the promise pending
        // instead of rejecting it.
        TestMedia.runUntil(() -> events.contains("tokenExpired not-issued"));
        assertFalse(added.settled);

        // A new token lets the held request go through, and the same promise then resolves.
        module.setToken(TestMedia.login(backend.url()).getString("authorisationToken"));
        assertEquals(null, await(added).error);
    }

    @Test
    public void actionTokensAndLicenceErrorsAnswerThePromise() throws Exception {
        TestPromise online = new TestPromise();
        module.getOnlineActionToken("clear", "https://cdn.test/a.mpd", "https://licence.test", "cro", "widevine", online);
        // The online token's JSON carries back the licence server URL that was passed in.
        assertEquals("https://licence.test", new JSONObject((String) await(online).value).getString("licensingServerUrl"));
        TestPromise empty = new TestPromise();
        // Empty URL, licence server and DRM arguments are rejected.
        module.getOnlineActionToken("clear", "", "", "", "", empty);
        assertNotNull(await(empty).error);

        addClearDownload();
        TestPromise extra = new TestPromise();
        module.updateExtraData("clear", "{\"season\":1}", extra);
        assertEquals(null, await(extra).error);
        JSONObject record = record("clear");
        // Extra data is stored as the raw string given and returned unchanged in the record.
        assertEquals("{\"season\":1}", record.getString("extraData"));
        assertFalse(record.has("offlineLicenseId") && "{\"season\":1}".equals(record.getString("offlineLicenseId")));

        TestPromise offline = new TestPromise();
        module.getOfflineActionToken("clear", offline);
        // Only checks that the offline token call settles; its answer is not examined.
        await(offline);
        TestPromise renew = new TestPromise();
        module.renewLicense("clear", renew);
        // For this download, both renewLicense and refreshExpiryDate are rejected.
        assertNotNull(await(renew).error);
        TestPromise refresh = new TestPromise();
        module.refreshExpiryDate("clear", refresh);
        assertNotNull(await(refresh).error);
    }

    @Test
    public void wifiOnlyDownloadsPauseWithoutWifi() throws Exception {
        com.google.android.exoplayer2.offline.DownloadManager downloadManager = DlmWrapper.getInstance(context).getDownloadManager();
        android.net.ConnectivityManager connectivity = context.getSystemService(android.net.ConnectivityManager.class);
        TestPromise added = new TestPromise();
        module.addDownload("clear", "Clear match", "HIGH", "en", "widevine", "A match", null, "vtt", added);
        // Waits for the promise alone without feeding start intents, so the service has not yet
        // run the download.
        TestMedia.runUntil(() -> added.settled);

        // Wi-Fi goes before the download service runs the download.
        TestMedia.connectNetwork(context, NetworkCapabilities.TRANSPORT_CELLULAR);
        // Wi-Fi-only is switched on while the device is on a cellular network, and then the queued
        // start intents run.
        module.setWiFiOnlyDownloads(true);
        runStartedServices();
        assertTrue(downloadManager.getDownloadsPaused());

        TestMedia.connectNetwork(context, NetworkCapabilities.TRANSPORT_WIFI);
        // Each registered network callback is invoked by hand with the Wi-Fi network, so the
        // module sees Wi-Fi return and the paused download goes on to finish.
        for (android.net.ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        awaitState("clear", "DOWNLOADED");
    }

    @Test
    public void wifiOnlyDownloadsFollowTheNetworkAfterTheWifiCameBackWithNothingQueued() throws Exception {
        android.net.ConnectivityManager connectivity = context.getSystemService(android.net.ConnectivityManager.class);
        module.setWiFiOnlyDownloads(true);
        TestMedia.connectNetwork(context, NetworkCapabilities.TRANSPORT_CELLULAR);
        // The number of network callbacks before the loss, used to notice when one is
        // unregistered.
        int watching = shadowOf(connectivity).getNetworkCallbacks().size();
        for (android.net.ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onLost(connectivity.getActiveNetwork());
        }
        // The idle download manager, with nothing queued, stops watching the Wi-Fi.
        TestMedia.runUntil(() -> {
            runStartedServices();
            return shadowOf(connectivity).getNetworkCallbacks().size() < watching;
        });
        // On cellular with Wi-Fi-only on, adding is rejected with downloadsOnPause.
        assertEquals("downloadsOnPause", ((DiceShieldError) addClearDownload().error).getCode());
        // A network that is going away has no capabilities, so no Wi-Fi either.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), null);
        assertEquals("downloadsOnPause", ((DiceShieldError) addClearDownload().error).getCode());

        TestMedia.connectNetwork(context, NetworkCapabilities.TRANSPORT_WIFI);
        // Once Wi-Fi is the active network again, the add succeeds and the download finishes, even
        // though fewer callbacks are registered now.
        assertEquals(null, addClearDownload().error);
        awaitState("clear", "DOWNLOADED");
    }
}

/*
 * Tests that AuthenticationProvider renews a token against a local BackendServer. A real login
 * provides the tokens, which are saved through Storage. A forced getToken must then return and
 * store a new token, sending the stored auth token and headers. A refresh token the server never
 * issued must give null and clear the stored token. The await helper turns each Observable into a
 * plain value.
 */
package com.telrorix.video.beacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;
import com.ixvotro.testing.TestMedia;
import com.telrorix.video.RNDiceAppContext;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import backend.BackendServer;
import io.reactivex.Observable;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer backend;
    private Storage storage;
    private AuthenticationProvider authentication;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, and url() reports the port actually bound, so
        // the provider on the next lines is pointed at it.
        backend = new BackendServer(0, new File("src/test/resources/media"));
        backend.start();
        RNDiceAppContext context = new RNDiceAppContext(new ReactApplicationContext(app), app);
        storage = new Storage(context);
        authentication = new AuthenticationProvider(context, backend.url());
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * The first item or the error fills the reference, and runUntil spins until one arrives. An
     * error is returned as null, which is how the failed refresh at the end is asserted with
     * assertNull.
     */
    private static <T> T await(Observable<T> observable) {
        AtomicReference<Object> result = new AtomicReference<>();
        observable.subscribe(result::set, result::set);
        TestMedia.runUntil(() -> result.get() != null);
        @SuppressWarnings("unchecked")
        T value = result.get() instanceof Throwable ? null : (T) result.get();
        return value;
    }

    @Test
    public void forcedRefreshStoresANewTokenAndAnUnknownRefreshTokenIsForgotten() throws Exception {
        JSONObject login = TestMedia.login(backend.url());
        String token = login.getString("authorisationToken");
        // The refresh token is stored with a "Bearer " prefix, while the server's refresh endpoint
        // only accepts a refresh token that its login issued.
        await(storage.storeKeys(Map.of("authToken", token, "refresh", "Bearer " + login.getString("refreshToken"),
                "realm", "dce.test", "apiKey", "api-key")));

        String renewed = await(authentication.getToken(true));

        assertNotNull(renewed);
        assertNotEquals(token, renewed);
        List<String> keys = Arrays.asList("authToken", "refresh");
        assertEquals(renewed, await(storage.getKeys(keys)).get("authToken"));
        // The refresh is the last request recorded. Its authorization header must carry the old
        // auth token, and the realm and api key must come from storage.
        BackendServer.Recorded refresh = backend.requests().get(backend.requests().size() - 1);
        assertEquals("Bearer " + token, refresh.headers.get("authorization"));
        assertEquals("dce.test", refresh.headers.get("realm"));
        assertEquals("api-key", refresh.headers.get("x-api-key"));
        assertEquals("dice", refresh.headers.get("x-app"));

        // "unknown" is not among the server's issued refresh tokens, so the refresh gets a 401.
        // The provider must then yield null and drop the stored authToken.
        await(storage.storeKeys(Map.of("refresh", "unknown")));
        assertNull(await(authentication.getToken(true)));
        assertNull(await(storage.getKeys(keys)).get("authToken"));
    }
}

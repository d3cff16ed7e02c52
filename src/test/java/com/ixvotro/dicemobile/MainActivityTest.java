/*
 * Drives the app's launcher activity under Robolectric and checks what its start-up and later
 * callbacks leave behind. Each test builds MainActivity with setup(), then reads the results from
 * outside: the React host's modules, the shadowed application's started activities and broadcasts,
 * the shown dialogs and the widget data source. The picture-in-picture controller comes from
 * getInstance and is shared, so the test that changes its mode sets it back.
 */
package com.ixvotro.dicemobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;

import com.facebook.internal.CallbackManagerImpl;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.telrorix.video.PictureInPictureController;
import com.telrorix.widget.data.WidgetDataSourceHolder;
import com.telrorix.widget.model.WidgetConfiguration;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startRegistersThePackagesShowsTheSplashAndStoresTheWidgetConfiguration() {
        // setup() takes the activity through create, start, post-create and resume, so everything
        // asserted below happened during that start.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertTrue(app instanceof MainApplication);
        ReactInstanceManager host = ((ReactApplication) app).getReactNativeHost().getReactInstanceManager();
        // Each name is also the assertion message, so a failure names the module the React
        // instance manager lacks.
        for (String module : new String[]{"AsyncSQLiteDBStorage", "UpcomingWidgetModule", "RNDiceShield", "RNDReactNativeDiceVideo"}) {
            assertNotNull(module, host.getNativeModule(module));
        }
        assertNotNull(host.getViewManager("RNDReactNativeDiceVideo"));
        // OkHttp reads 0 as no read timeout, so clients from this provider must never time out a
        // read.
        assertEquals(0, OkHttpClientProvider.createClient().readTimeoutMillis());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());

        WidgetConfiguration configuration = WidgetDataSourceHolder.getInstance().getUpcomingWidgetDataSource(app).getConfiguration();
        assertEquals(MainActivity.class.getName(), configuration.getHostActivityName());
        assertEquals(app.getString(R.string.deep_link_prefix), configuration.getDeeplinkPrefix());
        assertEquals(app.getColor(R.color.dce_player_main_accent_color), configuration.getPrimaryColor());
        assertEquals(R.drawable.large_logo, configuration.getLogoResId());
    }

    /**
     * With the large qualifier the activity asks for sensor landscape instead of the portrait seen
     * on the default screen.
     */
    @Test
    @Config(qualifiers = "large")
    public void largeScreensAreLockedToLandscape() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    }

    @Test
    public void onlyTheExactUnityLaunchUriStartsTheUnityActivityInAnyCase() {
        // The URI is in upper case, so scheme and host are matched without regard to case;
        // REORDER_TO_FRONT must be the intent's only flag.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("DCEUNITY://Launch"))).setup();
        Intent unity = shadowOf(app).getNextStartedActivity();
        assertEquals(UnityPlayerActivity.class.getName(), unity.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, unity.getFlags());
        assertEquals("attstats://mylink", unity.getStringExtra("deepLink"));

        // getNextStartedActivity removes what it returns, so after the first intent was taken
        // above, the null below means neither an extra path nor another scheme started anything.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dceunity://launch/more")));
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dcemobile://video/42")));
        assertNull(shadowOf(app).getNextStartedActivity());
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("dceunity://launch")));
        assertEquals(UnityPlayerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void configurationChangesAreBroadcastAndResultsReachFacebook() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A copy of the current configuration that differs only in orientation.
        Configuration landscape = new Configuration(app.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.configurationChange(landscape);
        Intent broadcast = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("onConfigurationChanged", broadcast.getAction());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, ((Configuration) broadcast.getParcelableExtra("newConfig")).orientation);

        // Registered under request code 64206 on the app's callback manager; onActivityResult must
        // pass the result code 7 on exactly once.
        List<Integer> results = new ArrayList<>();
        ((CallbackManagerImpl) MainApplication.getCallbackManager()).registerCallback(64206, (resultCode, data) -> results.add(resultCode));
        controller.get().onActivityResult(64206, 7, new Intent());
        assertEquals(List.of(7), results);
    }

    @Test
    public void resumingLeavesPictureInPictureWithoutPlayServices() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.get().onPictureInPictureModeChanged(true);
        assertTrue(PictureInPictureController.getInstance().isInPictureInPictureMode());
        controller.pause().stop().start().resume();
        assertFalse(PictureInPictureController.getInstance().isInPictureInPictureMode());
        // Sets the mode back to false so the shared controller does not start later tests in
        // picture-in-picture.
        controller.get().onPictureInPictureModeChanged(false);
    }
}

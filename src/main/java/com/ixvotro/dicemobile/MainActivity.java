/*
 * Hosts the React Native navigation screen and connects activity events to the cast,
 * picture-in-picture and widget helpers. onCreate shows the splash, takes the cast context
 * singleton that MainApplication creates, stores the widget configuration, optionally starts a
 * monitoring agent by reflection, and then routes the launch intent. Start, resume, stop,
 * mode-change and leave-hint events go to the PictureInPictureController singleton, and activity
 * results go to the callback manager held by MainApplication.
 */
package com.ixvotro.dicemobile;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;

import com.telrorix.connect.RNGoogleCastContext;
import com.telrorix.player.common.Logger;
import com.telrorix.video.PictureInPictureController;
import com.telrorix.widget.data.WidgetDataSourceHolder;
import com.telrorix.widget.model.WidgetConfiguration;
import com.reactnativenavigation.NavigationActivity;

import org.devio.rn.splashscreen.SplashScreen;

import java.lang.reflect.Method;

public class MainActivity extends NavigationActivity {

        private RNGoogleCastContext rnGoogleCastContext;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
                // The splash is shown before super.onCreate, so it is up before NavigationActivity
                // runs its own setup.
                SplashScreen.show(this);
                super.onCreate(savedInstanceState);

                // Returns the singleton that MainApplication.onCreate creates with this activity's
                // class name; later callbacks guard against it being null.
                rnGoogleCastContext = RNGoogleCastContext.getInstance();

                initWidgetConfiguration();
                if (BuildConfig.NEW_RELIC_ENABLED) {
                        initNewRelic();
                }
                handleIntent(getIntent());
        }

        @Override
        protected void onStart() {
                super.onStart();
                PictureInPictureController.getInstance().onActivityStarted();
        }

        @Override
        protected void onResume() {
                super.onResume();
                PictureInPictureController.getInstance().onActivityResumed();
                // Discovery runs only while the activity is in the foreground: it is started here
                // and stopped in onPause.
                if(rnGoogleCastContext != null){
                        rnGoogleCastContext.startCastStateDiscovery();
                }
        }

        @Override
        protected void onPause() {
                super.onPause();
                if(rnGoogleCastContext != null){
                        rnGoogleCastContext.stopCastStateDiscovery();
                }
        }

        @Override
        public void onStop() {
                super.onStop();
                PictureInPictureController.getInstance().onActivityStopped();
        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
                super.onConfigurationChanged(newConfig);

                // Broadcast the configuration change
                Intent intent = new Intent("onConfigurationChanged");
                // Listeners for the action "onConfigurationChanged" can read the new Configuration
                // from the "newConfig" extra.
                intent.putExtra("newConfig", newConfig);
                this.sendBroadcast(intent);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
                super.onActivityResult(requestCode, resultCode, data);
                // Every result is passed to the shared static manager, so callbacks registered on
                // it receive results for flows started from this activity.
                MainApplication.getCallbackManager().onActivityResult(requestCode, resultCode, data);
        }

        @Override
        public void onNewIntent(Intent intent) {
                super.onNewIntent(intent);
                // The new intent is routed first and then stored, so later getIntent calls return
                // it instead of the launch intent.
                handleIntent(intent);
                setIntent(intent);
        }

        private void handleIntent(Intent intent){
                String action = intent.getAction();
                Uri data = intent.getData();
                if (Intent.ACTION_VIEW.equalsIgnoreCase(action)){

                        String launchUri = getString(R.string.dynamic_link_unity) + "://launch";
                        if (data != null && data.toString().equalsIgnoreCase(launchUri)) {
                                try {

                                        // The class is looked up by name at run time, so a missing
                                        // Unity player only produces a log entry.
                                        Class<?> unityPlayerActivity = Class.forName("com.unity3d.player.UnityPlayerActivity");
                                        Intent i = new Intent(this, unityPlayerActivity);
                                        // REORDER_TO_FRONT brings an existing instance of that
                                        // activity forward instead of stacking a new one.
                                        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        i.putExtra("deepLink", "attstats://mylink");
                                        startActivity(i);
                                } catch (ClassNotFoundException exception) {
                                        Logger.e("MainActivity", "Unity activity not found.", exception);
                                }
                        }
                }
        }

        @Override
        public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
                super.onPictureInPictureModeChanged(isInPictureInPictureMode);
                PictureInPictureController.getInstance().onPictureInPictureModeChanged(this, isInPictureInPictureMode);
        }

        @Override
        protected void onUserLeaveHint() {
                super.onUserLeaveHint();
                // Runs when the user leaves the app, for example with the home button, so the
                // controller can move this activity into picture-in-picture.
                PictureInPictureController.getInstance().enterInPictureInPicture(this);
        }

        private void initWidgetConfiguration(){
                // The widget's rows open this activity by its class name.
                String hostActivityName = this.getClass().getName();
                // The prefix, two colours and logo id are bundled into one WidgetConfiguration and
                // stored through the application context.
                String deepLinkPrefix = getResources().getString(R.string.deep_link_prefix);

                int accentColor = getResources().getColor(R.color.dce_player_main_accent_color);
                int backgroundColor = getResources().getColor(R.color.dce_background_color);

                WidgetConfiguration widgetConfiguration = new WidgetConfiguration(hostActivityName,
                        deepLinkPrefix,
                        accentColor,
                        backgroundColor,
                        R.drawable.large_logo);

                WidgetDataSourceHolder.getInstance()
                        .getUpcomingWidgetDataSource(getApplicationContext())
                        .storeConfiguration(widgetConfiguration);
        }

        private void initNewRelic() {
                // Init new relic
                try {
                        Class<?> clazz = Class.forName("com.newrelic.agent.android.NewRelic");
                        Method withApplicationToken = clazz.getMethod("withApplicationToken", String.class);
                        // withApplicationToken is static, so it is invoked with a null target; the
                        // object it returns supplies the start(Context) method called next.
                        Object newRelic = withApplicationToken.invoke(null, BuildConfig.NEW_RELIC_APP_TOKEN);
                        Method start = newRelic.getClass().getMethod("start", Context.class);
                        start.invoke(newRelic, getApplicationContext());
                } catch (Exception e) {
                        // Catching Exception covers a missing class or method and errors thrown by
                        // the invoked calls; each is logged and activity creation continues.
                        Logger.e("MainActivity", "NewRelic Exception", e);
                }
        }
}

/*
 * Hosts the app's screens and ties its services together. onCreate sets up Keen analytics (once
 * per process), Firebase analytics and remote config, a one-stream SoundPool holding the coin
 * sound, the reminder alarms, and StepsFragment. onStart syncs the Firebase user with Google
 * Sign-In and registers a local receiver for coin and sign-in broadcasts, which onStop removes.
 * onResume starts UpdateService, and onPause reports the daily step count and stops it again. The
 * saved language preference is applied in attachBaseContext. Galnofen callbacks store
 * fortune-wheel settings, show takeovers, and report app start.
 */
package com.priteren.google.ffwallet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceManager;
import android.util.Log;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.priteren.google.ffwallet.ui.SnackbarHelper;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.outblaze.google.stargirlrun.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import io.keen.client.android.AndroidKeenClientBuilder;
import io.keen.client.java.GlobalPropertiesEvaluator;
import io.keen.client.java.KeenClient;
import io.keen.client.java.KeenProject;
import galnofen.android.CallbackContext;
import galnofen.android.Callbacks;
import galnofen.android.DetectEnvarsCargoChangeCallback;
import galnofen.android.DeviceIdentifiers;
import galnofen.android.LifecycleHooks;
import galnofen.android.GalnofenException;
import galnofen.android.appevent.AppEvents;
import galnofen.android.appevent.ReportAppEventCallback;
import galnofen.android.takeover.TakeoverCallback;
import galnofen.android.takeover.TakeoverEvent;
import galnofen.android.takeover.TakeoverResponse;

import org.json.JSONObject;

/**
 * Single activity hosting the fragment screens. It wires up analytics, Firebase sign-in and
 * Galnofen callbacks, and plays a coin sound when coins are earned.
 */
public class MainActivity extends ImmersiveActivity implements DetectEnvarsCargoChangeCallback, ReportAppEventCallback, TakeoverCallback {
    /**
     * Built in onCreate and reused, so onResume and onPause start and stop the same UpdateService.
     */
    private Intent updateServiceIntent;
    /**
     * Assigned in initFirebase during onCreate. syncFirebaseSignIn dereferences it, so it must not
     * run before onCreate.
     */
    private FirebaseAuth firebaseAuth;
    /**
     * Cached by getKeenProject after the first call.
     */
    private KeenProject keenProject;

    /**
     * Listens only between onStart and onStop. A TC_UPDATED broadcast with a coinsEarned extra
     * shows a snackbar and plays the coin sound. A sign-in change re-runs syncFirebaseSignIn.
     */
    private BroadcastReceiver coinsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A TC_UPDATED broadcast without a coinsEarned extra is ignored.
            if (intent.getAction().equals("com.priteren.google.ffwallet.TC_UPDATED")) {
                if (intent.hasExtra("coinsEarned")) {
                    final double coinsEarned = intent.getDoubleExtra("coinsEarned", 0);
                    SnackbarHelper.showSnackbar(
                            findViewById(android.R.id.content),
                            String.format(getString(R.string.coins_earned_msg),
                                    Utils.formatCoins(coinsEarned, 1)));

                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    float actualVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Playback volume follows the music stream level as a fraction of its maximum.
                    // For example, level 6 of 15 plays both channels at 0.4.
                    float volume = actualVolume / maxVolume;
                    setVolumeControlStream(AudioManager.STREAM_MUSIC);
                    // Plays with priority 1, no loop and normal rate. SoundPool loads
                    // asynchronously, so a play call before loading finishes may be silent.
                    soundPool.play(coinSoundId, volume, volume, 1, 0, 1f);
                }
            } else if (intent.getAction().equals("com.priteren.google.ffwallet.GOOGLE_SIGNIN_STATE_CHANGED")) {
                syncFirebaseSignIn();
            }
        }
    };
    private SoundPool soundPool;
    private int coinSoundId;

    /**
     * Returns null when no language was saved, and attachBaseContext then keeps the unwrapped
     * context.
     */
    @Nullable
    private static Locale getSavedLocale(Context context) {
        Locale locale = null;
        String localeString = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(context.getString(R.string.shared_pref_language_key), null);
        if (localeString != null) {
            // Locale.forLanguageTag exists only from Lollipop, so older releases use parseLocale.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                locale = Locale.forLanguageTag(localeString);
            } else {
                locale = parseLocale(localeString);
            }
        }
        return locale;
    }

    /**
     * Splitting with limit -1 keeps empty trailing parts. "zh-TW" becomes language "zh", country
     * "TW". A third part starting with "#" is dropped. Any other third part becomes the variant,
     * and parts after the third are ignored.
     */
    private static Locale parseLocale(String bcp47Tag) {
        Locale locale;
        String[] split = bcp47Tag.split("-", -1);
        if (split.length == 1) {
            locale = new Locale(split[0]);
        } else if (split.length == 2
                || (split.length == 3 && split[2].startsWith("#"))) {
            // Language and country, possibly followed by a part starting with "#"
            locale = new Locale(split[0], split[1]);
        } else {
            locale = new Locale(split[0], split[1], split[2]);
        }
        return locale;
    }

    /**
     * Installs the client as the global Keen singleton with this app's project. The evaluator
     * attaches identifiers to every event collection.
     */
    private void initKeenClient() {
        final KeenClient keenClient = new AndroidKeenClientBuilder(this)
                .build();
        keenClient.setDefaultProject(getKeenProject());
        KeenClient.initialize(keenClient);

        keenClient.setGlobalPropertiesEvaluator(new GlobalPropertiesEvaluator() {
            @Override
            public Map<String, Object> getGlobalProperties(String eventCollection) {
                Map<String, Object> output = new HashMap<>();

                // Null advertising and installation ids become empty strings. The Firebase user id
                // is passed on as returned, possibly null.
                String gaid = DeviceIdentifiers.getAdvertisingId().getId();
                String instalIdString = DeviceIdentifiers.getInstallationId().getId();
                String firebaseUid = FirebaseAuthHelper.getCurrentUserId();
                if (gaid == null) {
                    gaid = "";
                }

                if (instalIdString == null) {
                    instalIdString = "";
                }

                output.put("gaid", gaid);
                output.put("install_id", instalIdString);
                output.put("user_id", firebaseUid);
                return output;
            }
        });
    }

    /**
     * Analytics gets the Firebase user id current at creation time. Remote config defaults come
     * from XML resources.
     */
    private void initFirebase() {
        // Set the user's Firebase ID for analytics
        FirebaseAnalytics.getInstance(this).setUserId(FirebaseAuthHelper.getCurrentUserId());
        firebaseAuth = FirebaseAuth.getInstance();

        // Set defaults and retrieve latest config if valid
        final FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();
        remoteConfig.setDefaults(R.xml.firebase_remote_config_defaults);
        // The argument is a cache expiry in seconds (3 hours). Fetched values are activated only
        // after a successful fetch. The listener is tied to the activity, so it is dropped when
        // the activity stops.
        remoteConfig.fetch(10800L)
                .addOnCompleteListener(MainActivity.this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            remoteConfig.activateFetched();
                        }
                    }
                });
    }

    /**
     * With no Firebase user, it signs in with the Google ID token when one exists, otherwise
     * anonymously. With a Firebase user and a Google token, it links the Google credential when
     * the user is anonymous or not tied to the same Google email. Without a token, an existing
     * user is left alone.
     */
    private void syncFirebaseSignIn() {
        // Get information from Google Sign-In
        GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(this);
        String googleToken = null;
        String googleEmail = null;
        if (googleSignInAccount != null) {
            googleToken = googleSignInAccount.getIdToken();
            googleEmail = googleSignInAccount.getEmail();
        }

        // Get information from Firebase
        FirebaseUser firebaseUser = firebaseAuth.getCurrentUser();

        if (firebaseUser == null) {
            // No Firebase user is currently signed in, so perform a sign-in
            if (googleToken != null) {
                FirebaseAuthHelper.signInWithGoogleCredential(this, googleToken);
            } else {
                FirebaseAuthHelper.signInAnonymously(this);
            }
        } else {
            // Firebase user is already signed in
            Log.d("FFWallet", "Firebase UID = " + firebaseUser.getUid());

            // Check for matching accounts of Firebase and Google Login
            if (googleToken != null) {
                boolean isMismatched = false;
                // The email check is an exact, case-sensitive match. A missing Google email,
                // provider list or Firebase email also counts as a mismatch.
                if (firebaseUser.isAnonymous()) {
                    // Firebase user is anonymous, so will need to link accounts
                    isMismatched = true;
                } else if (firebaseUser.getEmail() == null ||
                        firebaseUser.getProviders() == null ||
                        !firebaseUser.getProviders().contains("google.com") ||
                        !firebaseUser.getEmail().equals(googleEmail)){
                    // Firebase user is not linked to the same Google account
                    isMismatched = true;
                }
                if (isMismatched) {
                    FirebaseAuthHelper.linkGoogleCredential(this, firebaseUser, googleToken);
                }
            }
        }
    }

    /**
     * Project id and keys are read from string resources on the first call only.
     */
    private KeenProject getKeenProject() {
        if (keenProject == null) {
            String keenProjectId = getString(R.string.keen_project_id);
            String keenReadKey = getString(R.string.keen_read_key);
            String keenWriteKey = getString(R.string.keen_write_key);

            // The constructor takes the project id, then the write key, then the read key.
            keenProject = new KeenProject(keenProjectId, keenWriteKey, keenReadKey);
        }
        return keenProject;
    }

    /**
     * Runs before onCreate, so the saved locale must be applied here for the activity's resources
     * to use it.
     */
    @Override
    protected void attachBaseContext(Context base) {
        Context context = base;
        Locale locale = getSavedLocale(base);
        if (locale != null) {
            context = LocaleHelper.wrap(base, locale);
        }
        super.attachBaseContext(context);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every activity result is forwarded to GoogleFitManager, which handles its own request
        // codes.
        GoogleFitManager.getInstance(this).onActivityResult(requestCode, resultCode, data, this);
    }

    /**
     * The back press is handled in order: lifecycle hooks, then an open snackbar, then the
     * fragment back stack, and only then the quit confirmation dialog.
     */
    @Override
    public void onBackPressed() {
        // Give lifecycle interceptors a first shot at the back button press
        if (LifecycleHooks.onBackPressed(this)) {
            return;
        }

        // Swipe off snackbars on back button
        if (SnackbarHelper.dismissSnackbar()) {
            return;
        }

        // Check to see if pages exist in the stack
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            // Handle when there are no pages in the back stack and the
            // main screen is showing.
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setTitle(R.string.quit_app_dialog_title)
                    .setMessage(R.string.quit_app_dialog_message)
                    .setPositiveButton(R.string.quit_app_dialog_positive_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setNegativeButton(R.string.quit_app_dialog_cancel_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alertDialog = alertBuilder.create();
            alertDialog.show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        // Registers this activity for Galnofen envars, app-event and takeover callbacks.
        Callbacks.add(this);

        // The initialization check keeps a recreated activity from replacing the existing client.
        // Any Keen error is logged and startup continues.
        try {
            if (!KeenClient.isInitialized()) {
                initKeenClient();
            }
        } catch (Exception e) {
            Log.w("FFWallet", "Something went wrong with Keen.", e);
        }

        initFirebase();

        updateServiceIntent = new Intent(this, UpdateService.class);

        // Set up new AudioAttributes class to ensure compatibility with new SoundPool
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // One stream is enough because only the coin sound plays, and a new play can take over
            // the stream.
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(audioAttributes)
                    .setMaxStreams(1)
                    .build();
        } else {
            // Before Lollipop, the deprecated constructor creates one music stream.
            soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
        }

        // Load the coin sound file for future use
        coinSoundId = soundPool.load(this, R.raw.coin_1, 1);

        // Reminder alarms are scheduled again every time the activity is created.
        NotificationHelper.scheduleReminderAlarms(this);

        // Start the app with the first fragment on the screen - the steps fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The fragment is added without addToBackStack, so the main screen leaves the back stack
        // empty and a back press there offers to quit.
        fragmentManager.beginTransaction().replace(R.id.fragment_container, StepsFragment.newInstance()).commit();
    }

    @Override
    protected void onDestroy() {
        if (soundPool != null) {
            soundPool.release();
            soundPool = null;
        }
        // Fresco's memory caches are cleared when the activity is destroyed.
        Fresco.getImagePipeline().clearMemoryCaches();
        super.onDestroy();
    }

    @Override
    public void onDetectEnvarsCargoChange(JSONObject cargo) {
        // Both keys share one editor. Each apply commits what has been put so far. A key missing
        // from the cargo leaves its stored value unchanged.
        SharedPreferences.Editor editor = getSharedPreferences(getString(R.string.shared_pref_key), MODE_PRIVATE).edit();

        // Read fortuneWheelConfigsBaseUrl from the envars cargo and store in SharedPreferences
        String fortuneWheelConfigsBaseUrl = cargo.optString("fortuneWheelConfigsBaseUrl", null);
        if (fortuneWheelConfigsBaseUrl != null) {
            editor.putString("fortuneWheelConfigsBaseUrl", fortuneWheelConfigsBaseUrl).apply();
        }

        // Read fortuneWheelManifestName from the envars cargo and store in SharedPreferences
        String fortuneWheelManifestName = cargo.optString("fortuneWheelManifestName", null);
        if (fortuneWheelManifestName != null) {
            editor.putString("fortuneWheelManifestName", fortuneWheelManifestName).apply();
        }
    }

    @Override
    public void onDismissTakeover(@NonNull TakeoverEvent event) {

    }

    @Override
    public void onEndTakeoverRequest(@NonNull TakeoverEvent event) {

    }

    @Override
    public void onFailTakeover(@NonNull TakeoverEvent event, @NonNull GalnofenException error) {

    }

    @Override
    public void onLoadTakeover(@NonNull TakeoverEvent event, @NonNull TakeoverResponse response) {
        // Display the takeover, which will appear as a native overlay "popup" window
        response.showBuiltInView();
    }

    @Override
    protected void onPause() {
        // Daily steps are reported to Firebase, Keen and Galnofen only with Fit permissions. Any
        // analytics exception is logged so the service is still stopped and super is still called.
        try {
            if (GoogleFitManager.getInstance(this).hasFitPermissions(this)) {
                // The same cached step count from GoogleFitManager goes to Firebase, Keen and
                // Galnofen.
                final long stepCount = GoogleFitManager.getInstance(this).stepCount;
                // Firebase.
                Bundle params = new Bundle();
                params.putString("user_id", FirebaseAuthHelper.getCurrentUserId());
                params.putLong("value", stepCount);
                FirebaseAnalytics.getInstance(this).logEvent("daily_step", params);
                // Keen.
                Map<String, Object> event = new HashMap<String, Object>() {{
                    put("daily_step", stepCount);
                }};

                // The Keen event is only queued here and is sent by sendQueuedEventsAsync below.
                KeenClient.client().addEventAsync("daily_step_data", event);

                // Galnofen.
                AppEvents.report("daily_step_data", this)
                        .addParameter("daily_step", String.valueOf(stepCount))
                        .execute();
            }
            // Queued Keen events are flushed on every pause, even when Fit permissions are
            // missing.
            KeenClient.client().sendQueuedEventsAsync();
        } catch (Exception e) {
            Log.w("FFWallet", "Something went wrong sending analytics data.", e);
        }

        stopService(updateServiceIntent);
        super.onPause();
    }

    @Override
    public void onReportAppEvent(String eventType,
                                 Map<String,String> eventProps,
                                 Activity activity,
                                 CallbackContext callbackContext) {
        // "appStart" is reported only after Galnofen signals its setup is done.
        if (eventType.equals("galnofen:initDone")) {
            AppEvents.report("appStart", this).execute();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        GoogleFitManager.getInstance(this)
                .onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Paired with stopService in onPause, so UpdateService runs only while the activity is in
        // the foreground.
        startService(updateServiceIntent);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Sync Firebase sign-in
        syncFirebaseSignIn();

        IntentFilter intentFilter = new IntentFilter("com.priteren.google.ffwallet.TC_UPDATED");
        intentFilter.addAction("com.priteren.google.ffwallet.GOOGLE_SIGNIN_STATE_CHANGED");
        // Registered on LocalBroadcastManager, so only broadcasts sent inside this process arrive.
        // onStop unregisters it.
        LocalBroadcastManager.getInstance(this).registerReceiver(coinsReceiver,
                intentFilter);
    }

    @Override
    public void onStartTakeoverRequest(@NonNull TakeoverEvent event) {

    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(coinsReceiver);
        super.onStop();
    }
}

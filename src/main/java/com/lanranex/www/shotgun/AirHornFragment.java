/*
 * Plays sounds when the device is shaken, on a page that stays locked until a rewarded video
 * grants the feature. Once unlocked, setupSensors installs an accelerometer listener that tells an
 * up-down flick, which plays a fixed sound, from a strong shake, which plays one picked at random
 * from soundIds. playSound and stopSound own one MediaPlayer and the transient audio focus, and
 * the canPlay flags keep a gesture from starting a second sound over the first. The static
 * visibility flag set in setUserVisibleHint and the lifecycle callbacks decide when the listener
 * is registered, and tapping the image toggles mute of the music stream through static state of
 * ShotGunMainActivity.
 */
package com.lanranex.www.shotgun;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.Random;

public class AirHornFragment extends Fragment implements RewardedVideoAdListener {

    private Sensor sensor;
    /**
     * Non-null only while a sound is loaded; stopSound releases and nulls it.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Gate for the up-down gesture: false from a successful playSound until the completion
     * listener or stopSound reopens it.
     */
    private boolean canPlay = true;
    /**
     * Stays true until setupSensors has registered the listener once. Later registrations come
     * from the visibility handler and onResume().
     */
    private boolean sensorRegisterPending = true;
    private SensorEventListener sensorListener;
    /**
     * Gate for the random-sound gesture, kept in step with canPlay by both gestures.
     */
    private boolean canPlayRandom = true;
    /**
     * Raw sound ids for the random gesture, filled in onCreateView before setupSensors runs there;
     * the random pick reads its size.
     */
    private ArrayList<Integer> soundIds = new ArrayList<Integer>();
    /**
     * Static, so every instance of this class shares it; only setUserVisibleHint() writes it.
     */
    static boolean isUserVisible = false;
    private SensorManager sensorManager;
    /**
     * Set by an event in the flick pose; the up-down gesture needs it already set by an earlier
     * event, and it blocks the random gesture while set.
     */
    private boolean wasShaking = false;
    /**
     * Time of the last magnitude check, used to run that check at most once per 100 ms.
     */
    private long lastShakeTime = 0;
    int soundResId;
    private AudioManager audioManager;


    // used for unlocking the feature by watching a reward video
    RewardedVideoAd rewardedAd;
    ImageView mainImage;
    ImageView muteIconImage;
    TextView messageUnlock;
    ConstraintLayout lockedScreen;
    Button unlockButton;
    ConstraintLayout loadingVideoWindow;
    TextView preparingVideoTextView;
    ImageView closeVideoButton;
    ImageView videoImageReady;
    Button watchVideoButton;
    ProgressBar loadingVideoProgressBar;

    /**
     * When playback ends, reopens both gestures and frees the player and audio focus through
     * stopSound.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            canPlay = true;
            canPlayRandom = true;
            stopSound();
        }
    };

    /**
     * Stopping first keeps at most one player alive. Plays resId only when transient focus is
     * granted; if focus is denied, the activity is gone or MediaPlayer.create returns null,
     * mediaPlayer stays null, which callers read as nothing started, and any granted focus is
     * given back.
     */
    private void playSound(int resId) {
        stopSound();
        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                mediaPlayer = MediaPlayer.create(activity, resId);
                if (mediaPlayer != null) {
                    mediaPlayer.setOnCompletionListener(completionListener);
                    mediaPlayer.start();
                } else {
                    audioManager.abandonAudioFocus(audioFocusListener);
                }
            } else {
                audioManager.abandonAudioFocus(audioFocusListener);
            }
        }
    }

    /**
     * Releases the player and focus only when a player exists, but reopens both gates either way,
     * so a caller that wants them closed must set them after this returns.
     */
    private void stopSound() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        canPlay = true;
        canPlayRandom = true;
    }



    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            // Handle audio focus changes
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                    if (mediaPlayer != null) {
                        // Resumes a player paused by a transient loss below; since that pause
                        // rewound it, the sound restarts from the beginning.
                        mediaPlayer.start();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Stop sound and abandon audio focus
                    stopSound();
                    audioManager.abandonAudioFocus(audioFocusListener);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (mediaPlayer != null) {
                        // Pause sound playback when transient loss occurs (e.g., phone call)
                        mediaPlayer.pause();
                        mediaPlayer.seekTo(0); // Return to the beginning for a new cycle
                    }
                    break;
            }
        }
    };

    /**
     * Builds the accelerometer listener, wires the mute toggle on the main image, and registers
     * the listener here only on the first call and only while visible. Runs from onCreateView when
     * already unlocked and from onRewarded after an unlock; each call replaces sensorListener.
     */
    private void setupSensors() {
        sensorListener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                // top to bottom shake detection
                float y = sensorEvent.values[1];
                float toLow = -1.2f;
                float toHigh = 1.2f;
                float threshold = 8.0f;
                // Flick pose: y within 1.2 either way while x or z is beyond 8. Example: (9.5,
                // 0.3, 2.0) qualifies; the first such event only sets wasShaking, and the next one
                // in a row plays soundResId.
                if (y > toLow && y < toHigh) {
                    if (sensorEvent.values[2] > threshold || sensorEvent.values[2] < -threshold || sensorEvent.values[0] > threshold || sensorEvent.values[0] < -threshold) {
                        if (wasShaking && canPlay && isUserVisible) {
                            playSound(soundResId);
                            // This must follow playSound, because its stopSound call sets both
                            // flags back to true. They stay true when no player started.
                            canPlay = mediaPlayer == null;
                            canPlayRandom = canPlay;
                            wasShaking = true;
                            // Returning skips the magnitude check for this event, so one event
                            // starts at most one sound.
                            return;
                        }
                        wasShaking = true;
                    }
                }

                // side to side shake detection
                long curTime = System.currentTimeMillis();
                // The timestamp advances whenever over 100 ms have passed, whether or not the
                // shake turns out strong enough.
                if ((curTime - lastShakeTime) > 100) {
                    lastShakeTime = curTime;
                    // squared acceleration relative to gravity
                    float acceleration = (sensorEvent.values[0] * sensorEvent.values[0]
                            + sensorEvent.values[1] * sensorEvent.values[1]
                            + sensorEvent.values[2] * sensorEvent.values[2])
                            / (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
                    // Example: (12, 5, 9.81) gives (144 + 25 + 96.2) / 96.2 ≈ 2.76, while a device
                    // at rest gives about 1.0; the shake counts when this reaches the threshold
                    // kept in ShotGunMainActivity.
                    if (acceleration >= ShotGunMainActivity.shakeThreshold) {
                        // Recorded for ShotGunMainActivity on every strong shake, even when no
                        // sound is started.
                        ShotGunMainActivity.lastTouchMillis = curTime;
                        // Skipped while wasShaking is set, so a flick pose never also fires a
                        // random sound.
                        if (!wasShaking && canPlayRandom && isUserVisible) {
                            Random random = new Random();
                            // nextInt returns 0 to size minus 1; with the 18 ids added in
                            // onCreateView, an index from 0 to 17.
                            int randomIndex = random.nextInt(soundIds.size());
                            // This local shadows the soundResId field, so the up-down gesture
                            // keeps its own sound.
                            int soundResId = soundIds.get(randomIndex);
                            playSound(soundResId);
                            canPlay = mediaPlayer == null;
                            // Both flags are cleared, so neither gesture can start another sound
                            // until this one ends or is stopped. They stay true when no player
                            // started.
                            canPlayRandom = canPlay;
                            return;
                        }
                    }
                }

                //reset
                if (!(sensorEvent.values[1] > -7f && sensorEvent.values[1] < 7f && (sensorEvent.values[2] > 8f || sensorEvent.values[2] < -8f || sensorEvent.values[0] > 8f || sensorEvent.values[0] < -8f))) {
                    wasShaking = false;
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {

            }
        };


        // Mutes only when the stream is not muted and muting is enabled; otherwise, including when
        // muting is disabled, restores the volume saved under lastVolumeKey, or the stream maximum
        // when none is saved.
        mainImage.setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!ShotGunMainActivity.volumeMuted && ShotGunMainActivity.muteEnabled) {
                            muteIconImage.setVisibility(View.VISIBLE);
                            ShotGunMainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                            ShotGunMainActivity.volumeMuted = true;
                        } else {
                            muteIconImage.setVisibility(View.GONE);
                            ShotGunMainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, ShotGunMainActivity.preferences.getInt("lastVolumeKey", ShotGunMainActivity.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)), 0);
                            ShotGunMainActivity.volumeMuted = false;
                        }
                    }
                }
        );
        // When the page is hidden now, setUserVisibleHint registers the listener once it is shown,
        // because sensorListener is already set.
        if (sensorRegisterPending && isUserVisible) {
            sensorRegisterPending = false;
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }


    /**
     * Binds views, takes the audio and sensor services, wires the unlock flow and sets up the
     * sensors only when the feature is already unlocked.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_design, container, false);

        mainImage = (ImageView) rootView.findViewById(R.id.main_image);
        mainImage.setImageResource(R.drawable.marine);
        // show the feature description
        TextView descTextView = rootView.findViewById(R.id.textViewPropertyBlizzard);
        descTextView.setVisibility(View.VISIBLE);
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        //init sensorManager when entering the fragment
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);

        // init sensor when entering the fragment
        sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // The gestures need an accelerometer, so without one the whole activity is finished after
        // a notice.
        if (sensor == null) {
            Toast.makeText(getActivity(), "Accelerometer is not available on this device!", Toast.LENGTH_LONG).show();
            getActivity().finish();
        }

        unlockButton = rootView.findViewById(R.id.unlockButton);
        lockedScreen = rootView.findViewById(R.id.lockedScreen);
        messageUnlock = rootView.findViewById(R.id.messageUnlock);
        loadingVideoWindow = rootView.findViewById(R.id.loadingVideoWindow);
        preparingVideoTextView = rootView.findViewById(R.id.preparingVideoTextView);
        closeVideoButton = rootView.findViewById(R.id.closeVideoButton);
        videoImageReady = rootView.findViewById(R.id.videoImageReady);
        loadingVideoProgressBar = rootView.findViewById(R.id.loadingVideoProgressBar);
        muteIconImage = rootView.findViewById(R.id.muteIconImage);

        // Each tap initializes the ads library and makes this page the rewarded video's listener
        // before loading; when a video is already loaded, the ready state is shown at once instead
        // of loading again.
        unlockButton.setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Initialize ads and load the reward video.
                        MobileAds.initialize(rootView.getContext(), getString(R.string.AdCode));
                        rewardedAd = MobileAds.getRewardedVideoAdInstance(rootView.getContext());
                        rewardedAd.setRewardedVideoAdListener(AirHornFragment.this);
                        showVideoPreparing();
                        loadingVideoWindow.setVisibility(View.VISIBLE);
                        if(!rewardedAd.isLoaded()){
                            rewardedAd.loadAd( getString(R.string.video_ad_unit_id), new AdRequest.Builder().build());
                        }
                        else{
                            showVideoReady();
                        }
                    }
                }
        );

        watchVideoButton = rootView.findViewById(R.id.watchVideoButton);
        // The button is enabled only by showVideoReady, after a load has finished.
        watchVideoButton.setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Show the reward video once it is loaded.
                        if(rewardedAd.isLoaded()){
                            rewardedAd.show();
                        }
                    }
                }
        );

        closeVideoButton.setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        loadingVideoWindow.setVisibility(View.GONE);
                    }
                }
        );

        // Pool for the random gesture; list order is the index space nextInt picks from.
        soundIds.add(R.raw.star_craft_marine_01);
        soundIds.add(R.raw.star_craft_marine_02);
        soundIds.add(R.raw.star_craft_marine_03);
        soundIds.add(R.raw.star_craft_marine_04);
        soundIds.add(R.raw.star_craft_marine_05);
        soundIds.add(R.raw.star_craft_marine_06);
        soundIds.add(R.raw.star_craft_marine_07);
        soundIds.add(R.raw.star_craft_marine_08);
        soundIds.add(R.raw.star_craft_marine_09);
        soundIds.add(R.raw.star_craft_marine_10);
        soundIds.add(R.raw.star_craft_marine_11);
        soundIds.add(R.raw.star_craft_marine_12);
        soundIds.add(R.raw.star_craft_marine_13);
        soundIds.add(R.raw.star_craft_marine_14);
        soundIds.add(R.raw.star_craft_marine_15);
        soundIds.add(R.raw.star_craft_marine_16);
        soundIds.add(R.raw.star_craft_marine_17);
        soundIds.add(R.raw.star_craft_marine_18);


        // Fixed sound for the up-down gesture.
        soundResId = R.raw.ak_47_sound;

        // Unlock state shared through ShotGunMainActivity; the sensors are set up only once it is
        // true.
        if(ShotGunMainActivity.airHornEnabled){
            lockedScreen.setVisibility(View.GONE);
            setupSensors();
        }
        return rootView;
    }

    /**
     * Ready state: hides the spinner, enables the watch button and shows the ready image.
     */
    public void showVideoReady(){
        loadingVideoProgressBar.setVisibility(View.INVISIBLE);
        watchVideoButton.setEnabled(true);
        preparingVideoTextView.setText(R.string.video_ready);
        videoImageReady.setVisibility(View.VISIBLE);
    }

    /**
     * Preparing state, the reverse of showVideoReady; the watch button stays disabled until a load
     * completes.
     */
    public void showVideoPreparing(){
        loadingVideoProgressBar.setVisibility(View.VISIBLE);
        watchVideoButton.setEnabled(false);
        preparingVideoTextView.setText(R.string.preparing_video);
        videoImageReady.setVisibility(View.GONE);

    }

    /**
     * Unlocks only for a positive reward amount: sets the shared flag, persists it under
     * airHornKey with a synchronous commit so it survives a restart, then hides the lock and sets
     * up the sensors.
     */
    @Override
    public void onRewarded(RewardItem rewardItem) {
        if(rewardItem.getAmount() > 0){
            ShotGunMainActivity.airHornEnabled = true;
            ShotGunMainActivity.preferencesEditor.putBoolean("airHornKey", true);
            ShotGunMainActivity.preferencesEditor.commit();
            Toast.makeText(getContext(), getString(R.string.FeatureUnlockedMessage), Toast.LENGTH_LONG).show();
            lockedScreen.setVisibility(View.GONE);
            setupSensors();
        }
    }

    /**
     * Closing the window lets the user tap unlock again to retry.
     */
    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        loadingVideoWindow.setVisibility(View.GONE);
        Toast.makeText(getContext(), getString(R.string.LoadingError), Toast.LENGTH_LONG).show();
    }

    /**
     * Unregistering before stopping keeps a late sensor event from starting a new sound after the
     * stop.
     */
    @Override
    public void onPause() {
        super.onPause();
        sensorManager.unregisterListener(sensorListener);
        stopSound();
    }

    @Override
    public void onResume() {
        super.onResume();
        // register sensor
        if (isUserVisible) {
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        stopSound();
        sensorManager.unregisterListener(sensorListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The ad outlives this page, so it must no longer call back into it.
        if (rewardedAd != null) {
            rewardedAd.setRewardedVideoAdListener(null);
        }
    }



    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    /**
     * Whether rewarded or not, the window goes back to its preparing state for the next attempt
     * and is hidden.
     */
    @Override
    public void onRewardedVideoAdClosed() {
        showVideoPreparing();
        loadingVideoWindow.setVisibility(View.GONE);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        showVideoPreparing();
        loadingVideoWindow.setVisibility(View.GONE);
    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    /**
     * Fires when loadAd succeeds, enabling the watch button.
     */
    @Override
    public void onRewardedVideoAdLoaded() {
        showVideoReady();

    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // If the fragment is no longer visible, hide the ConstraintLayout
        if (!isVisibleToUser) {
            if (loadingVideoWindow != null) {
                loadingVideoWindow.setVisibility(View.GONE);
            }
        }

        // Written before the checks below, so the sensor callbacks and onResume read the new
        // value.
        AirHornFragment.isUserVisible = isVisibleToUser;
        // sensorListener is set only by setupSensors, which runs after the views are bound, so
        // muteIconImage is available here; while the feature is locked nothing is registered.
        if (isVisibleToUser && sensorListener != null) {
            if (ShotGunMainActivity.volumeMuted && ShotGunMainActivity.airHornEnabled) {
                muteIconImage.setVisibility(View.VISIBLE);
            } else {
                muteIconImage.setVisibility(View.GONE);
            }
            sensorManager.registerListener(sensorListener, sensor, SensorManager.SENSOR_DELAY_GAME);
        } else if(sensorListener != null) {
            // Leaving the page stops its sound and its listening, so shakes on another page play
            // nothing from this one.
            stopSound();
            sensorManager.unregisterListener(sensorListener);
        }
    }



}

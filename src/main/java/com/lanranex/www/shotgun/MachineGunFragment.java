/*
 * Shows the machine gun page, kept behind a lock screen until a rewarded video ad pays out, and
 * plays sounds from accelerometer readings once it is unlocked. onCreateView wires the ad buttons
 * and calls startSensing at once if the shared unlock flag on ShotGunMainActivity is already set;
 * otherwise onRewarded sets and saves that flag and then calls startSensing. The sensor listener
 * repeats a machine gun clip while the phone lies flat and plays a second clip on a strong shake,
 * both through playSound, which holds transient audio focus for each clip. The flags
 * canPlayMachineGun and fire gate those clips, and stopPlaying reopens both whenever a clip ends,
 * focus is lost, or the page is paused, stopped or hidden.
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

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

public class MachineGunFragment extends Fragment implements RewardedVideoAdListener {
    /**
     * Cleared only when a clip actually starts and set back to true by stopPlaying, so the
     * flat-phone clip can play again as soon as the previous clip ends.
     */
    private boolean canPlayMachineGun = true;
    /**
     * Set when the phone lies flat and cleared only by the wider check at the end of
     * onSensorChanged, so a shake while flat does not play the shake clip.
     */
    private boolean isButtonTilted = false;
    /**
     * Gates the keep_change shake clip. It starts false, so that clip cannot play until
     * stopPlaying has run at least once, for example when the first machine gun clip starts or the
     * page is paused.
     */
    private boolean fire = false;
    /**
     * Set false after the one registration inside startSensing.
     */
    private boolean notRegisteredSensor = true;
    /**
     * Time of the last sampled shake reading; the magnitude check runs at most once per 100 ms
     * window.
     */
    private long mShakeTime = 0;
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private SensorEventListener mSensorListener;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    Button unlockButton;
    ConstraintLayout lockedScreen;
    Button watchVideoButton;
    ImageView closeVideoButton;
    ImageView videoImageReady;
    ConstraintLayout loadingVideoWindow;
    TextView preparingVideoText;
    ProgressBar loadingProgressBar;
    TextView messageUnlock;
    ImageView muteIconImage;
    ImageView mainImage;
    RewardedVideoAd rewardedAd;
    /**
     * Raw resource ids; playSound creates a fresh MediaPlayer from one on every call.
     */
    int machineGunSound;
    int keepChangeSound;

    /**
     * Runs when a clip finishes; stopPlaying then releases the finished player and gives up focus.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            canPlayMachineGun = true;
            fire = true;
            stopPlaying();
        }
    };

    /**
     * A transient loss pauses and rewinds the clip, and a later gain starts it again from the
     * beginning; a permanent loss releases the player through stopPlaying.
     */
    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_LOSS:
                    stopPlaying();
                    audioManager.abandonAudioFocus(focusListener);
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (mediaPlayer != null) {
                        mediaPlayer.pause();
                        mediaPlayer.seekTo(0);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN://(back)
                    if (mediaPlayer != null) {
                        mediaPlayer.start();
                    }
                    break;
            }
        }
    };

    /**
     * Shared by every instance of this class. setUserVisibleHint writes it, and the sensor
     * listener and onResume read it, so no sound plays and onResume registers nothing while the
     * pager shows another page.
     */
    static boolean userVisible = false;

    /**
     * Sensing starts here only if the gun is already unlocked. Otherwise the lock screen stays up,
     * and sensing waits for a positive reward in onRewarded(reward).
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_design, container, false);
        mainImage = rootView.findViewById(R.id.main_image);
        mainImage.setImageResource(R.drawable.machine_gun);

        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Without an accelerometer the host activity is finished after a long toast.
        if (mAccelerometer == null) {
            Toast.makeText(getActivity(), "Accelerometer is not available on this device!", Toast.LENGTH_LONG).show();
            getActivity().finish();
        }

        machineGunSound = R.raw.machine_gun;
        keepChangeSound = R.raw.keep_change;

        unlockButton = rootView.findViewById(R.id.unlockButton);
        lockedScreen = rootView.findViewById(R.id.lockedScreen);
        messageUnlock = rootView.findViewById(R.id.messageUnlock);
        loadingVideoWindow = rootView.findViewById(R.id.loadingVideoWindow);
        preparingVideoText = rootView.findViewById(R.id.preparingVideoTextView);
        closeVideoButton = rootView.findViewById(R.id.closeVideoButton);
        videoImageReady = rootView.findViewById(R.id.videoImageReady);
        loadingProgressBar = rootView.findViewById(R.id.loadingVideoProgressBar);
        muteIconImage = rootView.findViewById(R.id.muteIconImage);

        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap re-fetches rewardedAd and re-attaches this fragment as its listener.
                // The watch button stays disabled until showVideoReady runs, either here when isLoaded()
                // is true or later from onRewardedVideoAdLoaded.
                MobileAds.initialize(rootView.getContext(), getString(R.string.AdCode));
                // The instance comes from MobileAds, not from this fragment, which is why
                // onDestroy detaches the listener again.
                rewardedAd = MobileAds.getRewardedVideoAdInstance(rootView.getContext());
                rewardedAd.setRewardedVideoAdListener(MachineGunFragment.this);
                showVideoLoading();
                loadingVideoWindow.setVisibility(View.VISIBLE);
                if (!rewardedAd.isLoaded()) {
                    rewardedAd.loadAd(getString(R.string.video_ad_unit_id), new AdRequest.Builder().build());
                } else {
                    showVideoReady();
                }
            }
        });
        watchVideoButton = rootView.findViewById(R.id.watchVideoButton);
        watchVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The watch button is enabled only by showVideoReady; the isLoaded check still
                // guards show() against an ad that is not ready.
                if (rewardedAd.isLoaded()) {
                    rewardedAd.show();
                }
            }
        });

        closeVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hides the window; a load already requested keeps going and can still call
                // onRewardedVideoAdLoaded.
                loadingVideoWindow.setVisibility(View.GONE);
            }
        });

        // The flag is static on ShotGunMainActivity and is set and stored under machineGunKey by
        // onRewarded.
        if (ShotGunMainActivity.machineGunUnlocked) {
            lockedScreen.setVisibility(View.GONE);
            startSensing();
        } else {
            // Puts the ad window in its waiting state so the watch button starts disabled.
            showVideoLoading();
            lockedScreen.setVisibility(View.VISIBLE);
        }

        return rootView;
    }

    /**
     * Any current clip is released first. That call resets canPlayMachineGun and fire to true,
     * so callers must clear them after playSound returns, not before, and only when a player
     * started.
     */
    private void playSound(int file) {
        // Releasing first keeps at most one player alive at a time.
        stopPlaying();
        // Request audio focus for playback
        int result = audioManager.requestAudioFocus(focusListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request transient focus.
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
        // If focus is denied, mediaPlayer stays null, which tells the caller that nothing started
        // and leaves its gate open for the next reading.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return;
        }
        final Context context = getActivity();
        // When the fragment is detached, context is null and mediaPlayer stays null after
        // stopPlaying, so the focus just taken is given back below.
        if (context != null) mediaPlayer = MediaPlayer.create(context, file);
        if (mediaPlayer == null) {
            audioManager.abandonAudioFocus(focusListener);
            return;
        }
        mediaPlayer.setOnCompletionListener(completionListener);
        mediaPlayer.start(); // no need to call prepare(); create() does that for you
    }

    /**
     * With no player only the two gates are reset; with one, it is released and nulled and focus
     * is abandoned.
     */
    private void stopPlaying() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            audioManager.abandonAudioFocus(focusListener);
        }
        canPlayMachineGun = true;
        fire = true;
    }

    private void startSensing() {
        mSensorListener = new SensorEventListener() {

            // Example: a phone flat on a table reads about (0, 0, 9.8); y is inside ±1.2 and z is
            // above 8, so the tilt branch runs and, while canPlayMachineGun is true, plays the
            // machine gun clip and returns before the shake check.
            public void onSensorChanged(SensorEvent se) {

                // Laying phone on the hood or side
                if (se.values[1] > -1.2 && se.values[1] < 1.2) {
                    // with gravity mostly along the x or z axis
                    if (se.values[2] > 8 || se.values[2] < -8 || se.values[0] > 8 || se.values[0] < -8) {
                        isButtonTilted = true;
                        if (canPlayMachineGun && MachineGunFragment.userVisible) {
                            playSound(machineGunSound);
                            // Stays true only if no player started, so the next reading retries;
                            // while the clip plays it is false, and the completion listener
                            // reopens it, so a phone left flat repeats the clip.
                            canPlayMachineGun = mediaPlayer == null;
                            return;
                        }
                    }
                }

                // Check for a shake at most every 100 ms
                long curTime = System.currentTimeMillis();
                if (curTime - mShakeTime > 100) {
                    mShakeTime = curTime;
                    float x = se.values[0];
                    float y = se.values[1];
                    float z = se.values[2];
                    // Calculate squared total G force
                    float gForce = (x * x + y * y + z * z)
                            / (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
                    if (gForce >= ShotGunMainActivity.shakeThreshold) {
                        // Recorded for every strong shake, even when no clip plays.
                        ShotGunMainActivity.lastTouchMillis = curTime;
                        // Clearing canPlayMachineGun here also blocks the tilt clip until
                        // keep_change ends.
                        if (!isButtonTilted && fire && MachineGunFragment.userVisible) {
                            playSound(keepChangeSound);
                            // Both gates close only if keep_change started; fire then stays false
                            // until stopPlaying runs when that clip ends.
                            canPlayMachineGun = mediaPlayer == null;
                            fire = canPlayMachineGun;
                            return;
                        }
                    }
                }
                // The flat state is set only for |y| < 1.2 but cleared only when |y| reaches 7 or
                // neither x nor z exceeds 8 in size, so small wobbles while flat keep
                // isButtonTilted true.
                if (!(se.values[1] > -7 && se.values[1] < 7)
                        || !(se.values[2] > 8 || se.values[2] < -8 || se.values[0] > 8 || se.values[0] < -8)) {
                    isButtonTilted = false;
                }
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }
        };

        mainImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mutes the music stream when muting is enabled and it is not already muted; any
                // other tap restores the level saved under lastVolumeKey, or the stream maximum if
                // none was saved.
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
        });
        // Registers at most once, and only while visible. Later registrations happen in setUserVisibleHint and onResume.
        if (notRegisteredSensor && MachineGunFragment.userVisible) {
            notRegisteredSensor = false;
            mSensorManager.registerListener(mSensorListener,
                    mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    /**
     * Starts or stops sensing depending on whether the page is shown to the user.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Hiding the page also closes the ad window.
        if (!isVisibleToUser && loadingVideoWindow != null) {
            loadingVideoWindow.setVisibility(View.GONE);
        }
        MachineGunFragment.userVisible = isVisibleToUser;
        // mSensorListener is null until startSensing runs, so while the page is locked this
        // neither registers nor unregisters.
        if (isVisibleToUser && mSensorListener != null) {
            muteIconImage.setVisibility(ShotGunMainActivity.volumeMuted && ShotGunMainActivity.machineGunUnlocked ? View.VISIBLE : View.GONE);
            mSensorManager.registerListener(mSensorListener,
                    mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        } else if (mSensorListener != null) {
            // Leaving the page stops any clip before the listener is removed.
            stopPlaying();
            mSensorManager.unregisterListener(mSensorListener);
        }
    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {
        // Returns the window to its waiting state so the next unlock tap starts with the watch
        // button disabled.
        showVideoLoading();
        loadingVideoWindow.setVisibility(View.GONE);
    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoAdLoaded() {
        showVideoReady();
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {
        // The window is hidden; tapping unlock again requests a new load.
        loadingVideoWindow.setVisibility(View.GONE);
        Toast.makeText(getContext(), getString(R.string.LoadingError), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRewarded(RewardItem reward) {
        // Unlocks only when getAmount() is positive. The flag is stored under machineGunKey, then the lock
        // screen is removed and sensing starts.
        if (reward.getAmount() > 0) {
            ShotGunMainActivity.machineGunUnlocked = true;
            ShotGunMainActivity.preferencesEditor.putBoolean("machineGunKey", true);
            ShotGunMainActivity.preferencesEditor.commit();
            Toast.makeText(getContext(), getString(R.string.FeatureUnlockedMessage), Toast.LENGTH_LONG).show();
            lockedScreen.setVisibility(View.GONE);
            // startSensing builds a new listener on each call, but its registration step runs only
            // if nothing was registered before and the page is visible.
            startSensing();
        }
    }

    /**
     * onPause and onStop both unregister the listener and release the player.
     */
    @Override
    public void onPause() {
        super.onPause();
        this.mSensorManager.unregisterListener(this.mSensorListener);
        this.stopPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        this.mSensorManager.unregisterListener(this.mSensorListener);
        this.stopPlaying();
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
    public void onResume() {
        super.onResume();
        // Restores the registration removed in onPause, but only while this page is the one shown.
        if (MachineGunFragment.userVisible) {
            this.mSensorManager.registerListener(this.mSensorListener,
                    this.mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        // Same reset as when the ad closes.
        showVideoLoading();
        loadingVideoWindow.setVisibility(View.GONE);
    }

    /**
     * Called from the unlock tap when an ad is already loaded and from onRewardedVideoAdLoaded.
     */
    public void showVideoReady() {
        loadingProgressBar.setVisibility(View.INVISIBLE);
        watchVideoButton.setEnabled(true);
        preparingVideoText.setText(R.string.video_ready);
        videoImageReady.setVisibility(View.VISIBLE);
    }

    /**
     * Called before every load and after the ad closes or leaves the app, so the watch button is
     * disabled whenever no loaded ad is known.
     */
    public void showVideoLoading() {
        loadingProgressBar.setVisibility(View.VISIBLE);
        watchVideoButton.setEnabled(false);
        preparingVideoText.setText(R.string.preparing_video);
        videoImageReady.setVisibility(View.GONE);
    }
}

/*
 * Turns the phone into a motion-triggered pistol on one pager page. An accelerometer listener
 * plays a shot sound when the phone is held in a firing pose and a reload sound on a hard enough
 * shake, and a tap on the image toggles quick mute. The page stays behind a lock screen until a
 * rewarded video ad pays out; setupSensors runs only once unlocked, so sensorListener stays null
 * while locked. canFire and reloadPending gate the sounds and are reset by stopSound and by the
 * end of playback, while triggerHeld clears when the phone leaves the pose. Lifecycle and
 * visibility callbacks register or unregister the listener and stop sound when the page is hidden.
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

public class GunFragment extends Fragment implements RewardedVideoAdListener {

    //Whether this fragment is currently visible to the user
    static boolean visible = false;

    private AudioManager audioManager;
    ImageView muteIconImage;

    //Views only used in this fragment
    ImageView closeVideoButton;
    ProgressBar loadingProgressBar;
    ConstraintLayout lockedScreen;
    ConstraintLayout loadingVideoWindow;
    Button watchVideoButton;
    Button unlockButton;
    ImageView mainImage;
    TextView preparingVideoText;
    TextView messageUnlockText;
    ImageView videoReadyImage;

    //Sensor Stuff
    int gunSoundResId;
    int reloadSoundResId;
    private SensorManager sensorManager;
    private Sensor accelerometer;
    private SensorEventListener sensorListener;
    private MediaPlayer mediaPlayer;
    RewardedVideoAd rewardedAd;

    /**
     * True when a shot may play; false while a sound this class started is playing, and set back
     * to true by stopSound or playback completion.
     */
    private boolean canFire = true;
    /**
     * Set while the phone is in the firing pose and kept until it clearly leaves it; while true a
     * shake cannot start the reload sound.
     */
    private boolean triggerHeld = false;
    /**
     * True when a reload sound may play; cleared once a reload starts and set again by stopSound.
     */
    private boolean reloadPending = false;
    /**
     * Lets setupSensors register the listener itself only the first time; later registrations come
     * from onResume and setUserVisibleHint.
     */
    private boolean sensorRegisterPending = true;
    /**
     * Time of the last shake check, so the magnitude test runs at most about once per 100 ms.
     */
    private long lastShakeTime = 0;

    //This is so that we have an easy way of quickly playing audio
    private void playSound(int resId) {
        // Stopping first releases any previous player and resets canFire and reloadPending to
        // true, so callers set their own flags after this call.
        stopSound(); // stop any current sound

        int result = audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            FragmentActivity context = getActivity();
            if (context != null) {
                mediaPlayer = MediaPlayer.create(context, resId);
                if (mediaPlayer != null) {
                    mediaPlayer.setOnCompletionListener(completionListener);
                    mediaPlayer.start();
                    return;
                }
            }
            // With no activity or no player created, the focus just granted is given back;
            // mediaPlayer is then null, which callers read as playback not started, as it also is
            // when focus is refused.
            audioManager.abandonAudioFocus(audioFocusListener);
        }
    }

    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // When any sound ends, both the shot and reload flags open again, so the next pose or
            // shake can play.
            canFire = true;
            reloadPending = true;
            stopSound();
        }
    };

    AudioManager.OnAudioFocusChangeListener audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT || focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                // Focus lost for a while, rewind the sound to the start
                if (mediaPlayer != null) {
                    mediaPlayer.pause();
                    mediaPlayer.seekTo(0);
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                // Permanent loss releases the player and gives up focus entirely.
                stopSound();
                audioManager.abandonAudioFocus(audioFocusListener);
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Focus regained, resume the sound
                if (mediaPlayer != null) {
                    mediaPlayer.start();
                }
            }
        }
    };

    /**
     * With no player this only resets canFire and reloadPending to true.
     */
    private void stopSound() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            // Focus is given back only when a player existed.
            audioManager.abandonAudioFocus(audioFocusListener);
        }
        canFire = true;
        reloadPending = true;
    }

    private void setupSensors() {
        sensorListener = new SensorEventListener() {
            @Override
            public void onAccuracyChanged(Sensor sensor, int accuracy) {

            }

            @Override
            public void onSensorChanged(SensorEvent event) {
                // Using accelerometer values (x, y, z)
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];

                // Firing pose: y within ±1.2 m/s² and x or z beyond ±8; e.g. x=9.5, y=0.3 passes,
                // as does a phone lying flat with z≈9.8 and y≈0.
                if ((y > -1.2f && y < 1.2f) && ((z > 8) || (z < -8) || (x > 8) || (x < -8))) {
                    triggerHeld = true;
                    if (canFire && visible) {
                        playSound(gunSoundResId);
                        // If a player started, canFire becomes false until that sound ends; if
                        // focus was refused it stays true, so the next event retries.
                        canFire = mediaPlayer == null;
                        return;
                    }
                }

                long now = System.currentTimeMillis();

                // Throttle check to ~10 times per second
                if ((now - lastShakeTime) > 100) { // 100ms
                    lastShakeTime = now;
                    // Squared acceleration magnitude in units of g²
                    float magnitude = (x * x + y * y + z * z)
                            / (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
                    // shakeThreshold is compared with the squared magnitude, so the default 5
                    // needs about √5≈2.24 g; e.g. |a|=25 m/s² gives 625/96.17≈6.5 and passes,
                    // while a phone at rest gives about 1.
                    if (magnitude >= ShotGunMainActivity.shakeThreshold) {
                        // Each strong shake counts as user activity for the activity's idle screen
                        // timeout, whether or not a sound plays.
                        ShotGunMainActivity.lastTouchMillis = now;
                        // A reload needs the trigger released, a pending reload and a visible
                        // page; in the pose with canFire false the event falls through here with
                        // triggerHeld true, so no reload plays.
                        if (!triggerHeld && reloadPending && visible) {
                            playSound(reloadSoundResId);
                            canFire = mediaPlayer == null;
                            // reloadPending follows canFire: false while the reload sound plays,
                            // so it cannot repeat until that sound ends.
                            reloadPending = canFire;
                            return;
                        }
                    }
                }

                // Release the trigger once the phone leaves the firing position
                if (!(y > -7 && y < 7) || !(z > 8 || z < -8 || x > 8 || x < -8)) {
                    // Release needs |y| ≥ 7 or neither x nor z beyond ±8, looser than the ±1.2
                    // entry band, so small wobbles in the pose keep the trigger held.
                    triggerHeld = false;
                }
            }
        };

        mainImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //If not muted
                if (!ShotGunMainActivity.volumeMuted && ShotGunMainActivity.muteEnabled) {
                    // Only reached when quick mute is enabled and volume is not already muted;
                    // every other tap, including any with quick mute disabled, takes the restore
                    // branch.
                    muteIconImage.setVisibility(View.VISIBLE);
                    ShotGunMainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                    ShotGunMainActivity.volumeMuted = true;
                } else {
                    muteIconImage.setVisibility(View.GONE);
                    // Restore previous volume
                    int maxVolume = ShotGunMainActivity.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Restores the volume saved by the activity's volume slider, or full volume
                    // when none was saved.
                    int lastVolume = ShotGunMainActivity.preferences.getInt("lastVolumeKey", maxVolume);
                    ShotGunMainActivity.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, lastVolume, 0);
                    ShotGunMainActivity.volumeMuted = false;
                }
            }
        });

        if (sensorRegisterPending && visible) {
            sensorRegisterPending = false;
            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops sensor input and releases the player whenever the page leaves the foreground.
        sensorManager.unregisterListener(sensorListener);
        stopSound();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers only while this page is the visible one in the pager.
        if (visible) sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
    }

    @Override
    public void onStop() {
        super.onStop();
        sensorManager.unregisterListener(sensorListener);
        stopSound();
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
    public void onRewardedVideoAdClosed() {
        showPreparing();
        loadingVideoWindow.setVisibility(View.GONE);
    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        showPreparing();
        loadingVideoWindow.setVisibility(View.GONE);
    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    @Override
    public void onRewardedVideoAdLoaded() {
        showVideoReady();
    }

    @Override
    public void onRewarded(RewardItem reward) {
        // Only a positive reward amount unlocks the page.
        if (reward.getAmount() > 0) {
            // The unlock is saved with commit, which writes synchronously, before the lock screen
            // is hidden.
            ShotGunMainActivity.berettaUnlocked = true;
            ShotGunMainActivity.preferencesEditor.putBoolean("berettaKey", true);
            ShotGunMainActivity.preferencesEditor.commit();

            Toast.makeText(getContext(), getString(R.string.FeatureUnlockedMessage), Toast.LENGTH_LONG).show();

            lockedScreen.setVisibility(View.GONE);
            // Wires the sensor and tap listeners now, since onCreateView skipped setupSensors
            // while locked.
            setupSensors();
        }
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int code) {
        loadingVideoWindow.setVisibility(View.GONE);
        Toast.makeText(getContext(), getString(R.string.LoadingError), Toast.LENGTH_LONG).show();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_design, container, false);

        mainImage = root.findViewById(R.id.main_image);

        // Show the beretta image
        mainImage.setImageResource(R.drawable.beretta);

        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        //Configure accelerometer
        sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Without an accelerometer the page cannot work, so the host activity is finished.
        if (accelerometer == null) {
            Toast.makeText(getActivity(), "Accelerometer is not available on this device!",
                    Toast.LENGTH_LONG).show();
            getActivity().finish();
        }

        gunSoundResId = R.raw.beretta_m9;
        reloadSoundResId = R.raw.gun_reload;
        unlockButton = root.findViewById(R.id.unlockButton);
        lockedScreen = root.findViewById(R.id.lockedScreen);
        messageUnlockText = root.findViewById(R.id.messageUnlock);
        loadingVideoWindow = root.findViewById(R.id.loadingVideoWindow);
        preparingVideoText = root.findViewById(R.id.preparingVideoTextView);
        closeVideoButton = root.findViewById(R.id.closeVideoButton);
        videoReadyImage = root.findViewById(R.id.videoImageReady);
        loadingProgressBar = root.findViewById(R.id.loadingVideoProgressBar);
        muteIconImage = root.findViewById(R.id.muteIconImage);
        unlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap initializes the ads SDK and fetches the rewarded instance again before
                // loading.
                MobileAds.initialize(root.getContext(), getString(R.string.AdCode));
                // Use an activity context to get the rewarded video instance.
                rewardedAd = MobileAds.getRewardedVideoAdInstance(root.getContext());
                rewardedAd.setRewardedVideoAdListener(GunFragment.this);
                // Start prepare video
                showPreparing();
                loadingVideoWindow.setVisibility(View.VISIBLE);
                // An already loaded ad moves the dialog straight to the ready state; otherwise
                // onRewardedVideoAdLoaded or onRewardedVideoAdFailedToLoad updates it later.
                if (!rewardedAd.isLoaded()) {
                    rewardedAd.loadAd(getString(R.string.video_ad_unit_id),
                            new AdRequest.Builder().build());
                } else {
                    showVideoReady();
                }

            }
        });

        watchVideoButton = root.findViewById(R.id.watchVideoButton);
        watchVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the ad only once loaded; showPreparing also keeps this button disabled
                // until then.
                if(rewardedAd.isLoaded()) {
                    rewardedAd.show();
                }
            }
        });

        closeVideoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadingVideoWindow.setVisibility(View.GONE);
            }
        });

        // The unlock state comes from the static flag the activity loads from preferences.
        if (ShotGunMainActivity.berettaUnlocked) {
            lockedScreen.setVisibility(View.GONE);
            setupSensors();
        } else {
            showPreparing();
            lockedScreen.setVisibility(View.VISIBLE);
        }

        return root;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can run before onCreateView, so views and sensorListener are null-checked; hiding
        // the page also closes the ad dialog.
        if (!isVisibleToUser && loadingVideoWindow != null) loadingVideoWindow.setVisibility(View.GONE);
        visible = isVisibleToUser;
        // sensorListener is non-null only after setupSensors, which runs after the views are
        // found, so muteIconImage is set here.
        if (isVisibleToUser && sensorListener != null) {
            //Set mute icon correctly on display
            if (ShotGunMainActivity.volumeMuted && ShotGunMainActivity.berettaUnlocked) muteIconImage.setVisibility(View.VISIBLE);
            else muteIconImage.setVisibility(View.GONE);

            sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        } else if (sensorListener != null) {
            // Leaving the page stops any sound and sensor input, so motion no longer plays this
            // page's sounds.
            stopSound();
            sensorManager.unregisterListener(sensorListener);
        }
    }

    /**
     * Ready state of the ad dialog: spinner hidden and watch button enabled.
     */
    public void showVideoReady() {
        loadingProgressBar.setVisibility(View.INVISIBLE);
        watchVideoButton.setEnabled(true);
        preparingVideoText.setText(R.string.video_ready);
        videoReadyImage.setVisibility(View.VISIBLE);
    }

    /**
     * Loading state: spinner shown and watch button disabled until an ad loads.
     */
    public void showPreparing() {
        loadingProgressBar.setVisibility(View.VISIBLE);
        watchVideoButton.setEnabled(false);
        preparingVideoText.setText(R.string.preparing_video);
        videoReadyImage.setVisibility(View.GONE);
    }

}

/*
 * Plays a two-step shotgun from accelerometer readings: a shake with the phone not lying flat
 * plays a pump clip and arms a shot, and laying the phone flat afterwards fires it with a second
 * clip. A shake while already flat with no shot armed plays a single full shot clip instead.
 * SensorHandler drives these through playSound, with canPlay and mShotPending as gates, and
 * stopPlaying reopens canPlay whenever a clip ends or the page is paused, stopped or hidden. The
 * listener is registered as soon as the view is built, and the static userVisible flag keeps it
 * silent while another page is shown.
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
import android.widget.ImageView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

public class ShotgunFragment extends Fragment {
    /**
     * Written once per 100 ms window and only read within that same call.
     */
    private float mLastX, mLastY, mLastZ;
    /**
     * True from the moment the pump clip starts until the flat position plays the firing clip;
     * while it is true, shakes play nothing.
     */
    private boolean mShotPending = false;
    /**
     * False while any clip plays and reset by stopPlaying, so the firing clip waits for the pump
     * clip to finish.
     */
    private boolean canPlay = true;
    /**
     * Set when the phone lies flat and cleared by the wider check at the end of each reading.
     */
    private boolean isButtonTilted = false;
    /**
     * Set false after the first registration in onCreateView.
     */
    private boolean notRegisteredSensor = true;

    private long mShakeTime = 0;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private SensorEventListener mSensorListener;

    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private ImageView muteIconImage;

    int shotgunRepSound;
    int shotgunBumSound;
    int shotgunSound;


    /**
     * Fires when a clip ends, reopening canPlay so an armed shot can be fired.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            canPlay = true;
            stopPlaying();
        }
    };

    /**
     * A transient loss pauses and rewinds the clip, and a later gain restarts it from the
     * beginning; a permanent loss releases the player.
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
     * Shared by all instances. It starts false, like the other pages' flags: the pager reports the
     * page in view before any reading arrives.
     */
    static boolean userVisible = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        final View rootView = inflater.inflate(R.layout.fragment_design, container, false);
        ImageView mainImage = (ImageView) rootView.findViewById(R.id.main_image);
        mainImage.setImageResource(R.drawable.shotgun);

        shotgunRepSound = R.raw.shotgun_rep_sound;
        shotgunBumSound = R.raw.shotgun_bum_sound;
        shotgunSound = R.raw.shotgun_sound;
        audioManager = (AudioManager) getActivity().getSystemService(Context.AUDIO_SERVICE);
        mSensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        ConstraintLayout lockedScreen = (ConstraintLayout) rootView.findViewById(R.id.lockedScreen);
        // The shotgun page has no lock, so the lock screen is hidden on every build.
        lockedScreen.setVisibility(View.GONE);

        if (mAccelerometer == null) {
            Toast.makeText(getActivity(), "Accelerometer is not available on this device!", Toast.LENGTH_LONG).show();
            getActivity().finish();
        }

        muteIconImage = rootView.findViewById(R.id.muteIconImage);

        // Both mSensorListener and muteIconImage are set here, so the null check in
        // setUserVisibleHint also ensures the icon exists.
        mSensorListener = new SensorHandler();

        // Registered at once; readings play nothing until the pager reports this page visible.
        if (notRegisteredSensor) {
            notRegisteredSensor = false;
            mSensorManager.registerListener(mSensorListener,
                    mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        }

        mainImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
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

        return rootView;
    }

    private class SensorHandler implements SensorEventListener {
        /**
         * Example: after a pump shake, a phone laid flat reads about (0, 0, 9.8); y is within ±1.2
         * and z above 8, so with the shot armed and canPlay true the firing clip plays and the
         * method returns.
         */
        public void onSensorChanged(SensorEvent se) {

            // Laying phone on the hood or side
            if (se.values[1] > -1.2 && se.values[1] < 1.2) {
                // with gravity mostly along the x or z axis
                if (se.values[2] > 8 || se.values[2] < -8 || se.values[0] > 8 || se.values[0] < -8) {
                    isButtonTilted = true;
                    if (mShotPending && canPlay && ShotgunFragment.userVisible) {
                        playSound(shotgunBumSound);
                        // The armed shot is used up even if no player started.
                        mShotPending = false;
                        canPlay = mediaPlayer == null;
                        return;
                    }
                }
            }

            // Check for a shake at most every 100 ms
            long curTime = System.currentTimeMillis();
            if (curTime - mShakeTime > 100) {
                mShakeTime = curTime;
                mLastX = se.values[0];
                mLastY = se.values[1];
                mLastZ = se.values[2];
                // Calculate squared total G force
                float gForce = (mLastX * mLastX + mLastY * mLastY + mLastZ * mLastZ)
                        / (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
                if (gForce >= ShotGunMainActivity.shakeThreshold) {
                    // Recorded for every strong shake, before the pump branch returns.
                    ShotGunMainActivity.lastTouchMillis = curTime;
                    if (!mShotPending && canPlay && !isButtonTilted && ShotgunFragment.userVisible) {
                        playSound(shotgunRepSound);
                        // If the pump clip started, canPlay goes false and the shot is armed; if
                        // focus was denied, both stay as they were and the next shake retries.
                        canPlay = mediaPlayer == null;
                        mShotPending = !canPlay;
                        return;
                    } else if (!mShotPending && canPlay && isButtonTilted && ShotgunFragment.userVisible) {
                        playSound(shotgunSound);
                        mShotPending = false;
                        canPlay = mediaPlayer == null;
                    }
                }
            }
            // Hysteresis: set only for |y| < 1.2, cleared only when |y| reaches 7 or neither x nor
            // z exceeds 8 in size.
            if (!(se.values[1] > -7 && se.values[1] < 7)
                    || !(se.values[2] > 8 || se.values[2] < -8 || se.values[0] > 8 || se.values[0] < -8)) {
                isButtonTilted = false;
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }
    }

    /**
     * stopPlaying sets canPlay true, so callers must clear canPlay after this returns, and only
     * when a player started.
     */
    private void playSound(int file) {
        // Releasing first keeps at most one player alive; a denied focus request or a failed
        // create leaves mediaPlayer null for the caller to test.
        stopPlaying();

        // Request audio focus for playback
        int result = audioManager.requestAudioFocus(focusListener,
                // Use the music stream.
                AudioManager.STREAM_MUSIC,
                // Request transient focus.
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return;
        }

        final Context context = getActivity();

        if (context != null) {
            mediaPlayer = MediaPlayer.create(context, file);
        }

        if (mediaPlayer == null) {
            audioManager.abandonAudioFocus(focusListener);
            return;
        }

        mediaPlayer.setOnCompletionListener(completionListener);

        mediaPlayer.start(); // no need to call prepare(); create() does that for you
    }

    /**
     * With no player only canPlay is reset; with one, it is released and nulled and focus is
     * abandoned.
     */
    private void stopPlaying() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
            audioManager.abandonAudioFocus(focusListener);
        }
        canPlay = true;
    }

    /**
     * Starts or stops sensing depending on whether the page is shown to the user.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        ShotgunFragment.userVisible = isVisibleToUser;
        // mSensorListener is null before onCreateView, so early hints only update the shared flag.
        if (isVisibleToUser && mSensorListener != null) {
            muteIconImage.setVisibility(ShotGunMainActivity.volumeMuted ? View.VISIBLE : View.GONE);
            mSensorManager.registerListener(mSensorListener,
                    mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        } else if (mSensorListener != null) {
            // Leaving the page stops any clip before the listener is removed.
            stopPlaying();
            mSensorManager.unregisterListener(mSensorListener);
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
    public void onResume() {
        super.onResume();
        // Restores the registration removed in onPause, but only while this page is the one shown.
        if (ShotgunFragment.userVisible) {
            this.mSensorManager.registerListener(this.mSensorListener,
                    this.mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
        }
    }
}

/*
 * Checks the five sound pages against accelerometer readings. It covers the clip each page plays
 * for a shake or a held pose, that only the page in view reacts, that a locked page opens through
 * a rewarded video, and that clips follow audio focus. Readings are in m/s²: 9.8 on one axis is
 * gravity alone and gives a pose (z flat, y upright, x on its side), while 25 is a shake.
 */
package com.lanranex.www.shotgun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class GunPagesTest extends AppTestSupport {
    /**
     * Equals the 1000 ms every clip is registered with, so idling this long lets a clip finish.
     */
    private static final Duration CLIP = Duration.ofSeconds(1);

    @Test
    public void shotgunPumpsOnShakeFiresOnTiltAndShootsWhenTilted() throws Exception {
        launch(0);
        ShotGunMainActivity.lastTouchMillis = 0;
        read(0, 25, 0);
        assertEquals(R.raw.shotgun_rep_sound, lastClip());
        assertTrue(ShotGunMainActivity.lastTouchMillis > 0);
        // A second shake while the pump clip still plays makes no new player.
        read(0, 25, 0);
        assertEquals(1, players.size());
        idle(CLIP);
        read(0, 0, 9.8f);
        assertEquals(R.raw.shotgun_bum_sound, lastClip());
        idle(CLIP);
        read(0, 0, 25);
        assertEquals(R.raw.shotgun_sound, lastClip());
    }

    @Test
    public void machineGunPlaysOnTiltThenKeepChangeOnShake() throws Exception {
        unlock("machineGunKey");
        launch(1);
        read(0, 25, 0);
        // lastClip gives 0 while no player exists, so this shake before any tilt played nothing.
        assertEquals(0, lastClip());
        read(9.8f, 0, 0);
        assertEquals(R.raw.machine_gun, lastClip());
        idle(CLIP);
        read(0, 9.8f, 0);
        read(0, 25, 0);
        assertEquals(R.raw.keep_change, lastClip());
    }

    @Test
    public void marineFiresOnHeldPoseAndSpeaksOnShake() throws Exception {
        unlock("airHornKey");
        launch(2);
        assertEquals(View.VISIBLE, view(2, R.id.textViewPropertyBlizzard).getVisibility());
        // The first flat reading plays nothing and the second does, so the pose must be seen in
        // two readings in a row.
        read(0, 0, 9.8f);
        assertEquals(0, lastClip());
        read(0, 0, 9.8f);
        assertEquals(R.raw.ak_47_sound, lastClip());
        idle(CLIP);
        read(0, 9.8f, 0);
        read(0, 25, 0);
        String clip = app.getResources().getResourceEntryName(lastClip());
        // The pattern accepts star_craft_marine_01 to _18: 0 followed by 1 to 9, or 1 followed by
        // 0 to 8.
        assertTrue(clip, clip.matches("star_craft_marine_(0[1-9]|1[0-8])"));
    }

    @Test
    public void whipCracksOnStrongShakeOnly() throws Exception {
        unlock("whipKey");
        launch(3);
        read(0, 9.8f, 0);
        assertEquals(0, lastClip());
        // With focus refused the strong shake starts nothing; the next request is granted and the
        // whip plays.
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        read(0, 25, 0);
        assertEquals(0, lastClip());
        shadowOf(audioManager).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        read(0, 25, 0);
        assertEquals(R.raw.whip, lastClip());
        // During the 1 s clip another crack is ignored; once it has played out, a new player is
        // made.
        read(0, 25, 0);
        assertEquals(1, players.size());
        idle(CLIP);
        read(0, 25, 0);
        assertEquals(2, players.size());
    }

    @Test
    public void berettaFiresInPoseAndReloadsOnShakeOutsideIt() throws Exception {
        unlock("berettaKey");
        launch(4);
        read(0, 25, 0);
        assertEquals(0, lastClip());
        read(0, 0, 9.8f);
        assertEquals(R.raw.beretta_m9, lastClip());
        read(0, 0, 25);
        assertEquals(1, players.size());
        read(0, 9.8f, 0);
        read(0, 25, 0);
        assertEquals(R.raw.gun_reload, lastClip());
    }

    @Test
    public void rewardedVideoUnlocksThePage() throws Exception {
        launch(1);
        dropNullListener();
        View lock = view(1, R.id.lockedScreen);
        View dialog = view(1, R.id.loadingVideoWindow);
        View watch = view(1, R.id.watchVideoButton);
        assertEquals(View.VISIBLE, lock.getVisibility());
        // The stub posts its load result, so right after the tap the dialog still shows preparing
        // and the watch button is off.
        view(1, R.id.unlockButton).performClick();
        assertEquals(View.VISIBLE, dialog.getVisibility());
        assertEquals(View.VISIBLE, view(1, R.id.loadingVideoProgressBar).getVisibility());
        assertFalse(watch.isEnabled());
        assertEquals(app.getString(R.string.preparing_video), ((TextView) view(1, R.id.preparingVideoTextView)).getText());
        idle(Duration.ZERO);
        assertTrue(watch.isEnabled());
        assertEquals(View.VISIBLE, view(1, R.id.videoImageReady).getVisibility());

        // No reward amount is set yet, so the ad plays and closes without a reward: the dialog
        // goes, the lock stays and no key is saved.
        watch.performClick();
        assertEquals(View.GONE, dialog.getVisibility());
        assertFalse(watch.isEnabled());
        assertEquals(View.VISIBLE, lock.getVisibility());
        assertFalse(prefs.contains("machineGunKey"));

        view(1, R.id.unlockButton).performClick();
        idle(Duration.ZERO);
        // The stub keeps one ad per context, so this reaches the page's ad through the activity.
        // An empty ad unit id makes it report a failed load, which closes the dialog with the
        // LoadingError toast.
        com.google.android.gms.ads.MobileAds.getRewardedVideoAdInstance(activity).loadAd("", null);
        idle(Duration.ZERO);
        assertEquals(View.GONE, dialog.getVisibility());
        assertEquals(app.getString(R.string.LoadingError), ShadowToast.getTextOfLatestToast());

        view(1, R.id.unlockButton).performClick();
        view(1, R.id.closeVideoButton).performClick();
        assertEquals(View.GONE, dialog.getVisibility());

        view(1, R.id.unlockButton).performClick();
        idle(Duration.ZERO);
        // With a reward of 1 the watched ad grants it: the key is saved, the lock goes and the
        // page answers a tilt at once.
        com.google.android.gms.ads.MobileAds.getRewardedVideoAdInstance(activity).setRewardAmount(1);
        watch.performClick();
        assertTrue(prefs.getBoolean("machineGunKey", false));
        assertEquals(app.getString(R.string.FeatureUnlockedMessage), ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, lock.getVisibility());
        read(9.8f, 0, 0);
        assertEquals(R.raw.machine_gun, lastClip());

        launch(1);
        assertEquals(View.GONE, view(1, R.id.lockedScreen).getVisibility());
    }

    @Test
    public void rewardUnlocksEachLockedPageUnderItsKey() {
        // Indexed by page. Slot 0 is null because the loop starts at page 2, and page 1 is covered
        // above.
        String[] keys = {null, "machineGunKey", "airHornKey", "whipKey", "berettaKey"};
        for (int page = 2; page <= 4; page++) {
            launch(page);
            view(page, R.id.unlockButton).performClick();
            idle(Duration.ZERO);
            // Each launch is a new activity, and so a new ad with no reward, so the amount is set
            // again every time.
            com.google.android.gms.ads.MobileAds.getRewardedVideoAdInstance(activity).setRewardAmount(1);
            view(page, R.id.watchVideoButton).performClick();
            assertTrue(keys[page], prefs.getBoolean(keys[page], false));
            assertEquals(View.GONE, view(page, R.id.lockedScreen).getVisibility());
        }
    }

    @Test
    public void onlyThePageInViewPlaysAndLeavingStopsItsClip() throws Exception {
        unlock("machineGunKey");
        launch(0);
        read(9.8f, 0, 0);
        assertEquals(0, lastClip());
        read(0, 25, 0);
        assertEquals(R.raw.shotgun_sound, lastClip());
        // Set before the switch so the next page shows its mute icon when it comes into view.
        ShotGunMainActivity.volumeMuted = true;
        showPage(1);
        // Leaving page 0 releases its playing clip: the player's state becomes END.
        assertEquals(State.END, lastPlayerState());
        assertEquals(View.VISIBLE, view(1, R.id.muteIconImage).getVisibility());
        read(0, 25, 0);
        assertEquals(1, players.size());

        prefs.edit().remove("machineGunKey").commit();
        unlock("berettaKey");
        launch(3);
        showPage(4);
        assertEquals(View.VISIBLE, view(4, R.id.muteIconImage).getVisibility());
        read(0, 0, 9.8f);
        assertEquals(R.raw.beretta_m9, lastClip());
        // Pausing the screen ends the Beretta's clip, and readings after that start no player.
        controller.pause();
        assertEquals(State.END, lastPlayerState());
        read(0, 9.8f, 0);
        read(0, 25, 0);
        assertEquals(2, players.size());
    }

    @Test
    public void clipsTakeAndGiveBackAudioFocus() throws Exception {
        launch(0);
        read(0, 25, 0);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, shadowOf(audioManager).getLastAudioFocusRequest().durationHint);
        // Half way through the clip a transient loss pauses it; the test expects position 0 and
        // the clip to resume on gain.
        idle(Duration.ofMillis(500));
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        idle(Duration.ZERO);
        assertEquals(State.PAUSED, lastPlayerState());
        assertEquals(0, players.get(0).getCurrentPosition());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.STARTED, lastPlayerState());
        idle(CLIP);
        // Once the clip has ended, focus is given back with the same listener it was requested
        // with.
        assertSame(focus, shadowOf(audioManager).getLastAbandonedAudioFocusListener());

        read(0, 0, 9.8f);
        // A permanent loss during a clip ends its player instead of pausing it.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(State.END, lastPlayerState());
    }

    @Test
    public void withoutAccelerometerThePageToastsAndTheActivityFinishes() {
        shadowOf(sensorManager).removeSensor(accelerometer);
        controller = Robolectric.buildActivity(ShotGunMainActivity.class).setup();
        assertEquals("Accelerometer is not available on this device!", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
    }
}

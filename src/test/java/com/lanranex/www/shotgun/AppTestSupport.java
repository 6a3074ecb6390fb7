/*
 * Base class for the app's Robolectric tests. Before each test it resets the app's static flags,
 * gives the sensor service one accelerometer, registers every raw clip with the media player
 * shadow and records every player the app makes. Tests then write preferences, build the main
 * activity with launch, feed readings with read and move the looper clock with idle. Pages, menu
 * items and recorded players are checked through the helpers. JUnit makes a new instance for each
 * test, so the players list and the controller start empty every time.
 */
package com.lanranex.www.shotgun;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The device for the tests: an accelerometer, the clips known to the media player (1 s each), and
 * the app's static state set back to its values at the start of the process.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {
    /**
     * Read once when this class loads, so every test restores ShotgunFragment's starting value
     * rather than the fixed false the other pages get.
     */
    private static final boolean SHOTGUN_VISIBLE_AT_START = ShotgunFragment.userVisible;

    protected final Context app = RuntimeEnvironment.getApplication();
    protected final SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
    protected final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    /**
     * The one sensor that is both registered with the manager and named in every event from read,
     * so listeners get events from the sensor they subscribed to.
     */
    protected final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
    protected final SharedPreferences prefs = app.getSharedPreferences("ShotGunMainPreferences", Context.MODE_PRIVATE);
    protected final List<MediaPlayer> players = new ArrayList<>();
    protected ActivityController<ShotGunMainActivity> controller;
    protected ShotGunMainActivity activity;

    @Before
    public void setUpDevice() throws Exception {
        ShotGunMainActivity.volumeMuted = false;
        ShotGunMainActivity.muteEnabled = false;
        ShotGunMainActivity.showNewApp = true;
        ShotgunFragment.userVisible = SHOTGUN_VISIBLE_AT_START;
        MachineGunFragment.userVisible = false;
        AirHornFragment.isUserVisible = false;
        WhipFragment.isUserVisible = false;
        GunFragment.visible = false;
        shadowOf(sensorManager).addSensor(accelerometer);
        // Each R.raw field holds a clip's resource id. Each clip is registered under its
        // android.resource URI as 1000 ms long with no preparation delay, so its player prepares
        // at once and completes after one second of idling.
        for (Field clip : R.raw.class.getFields()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://"
                    + app.getPackageName() + "/" + clip.getInt(null)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // Every player the app creates is appended in creation order; lastClip and lastPlayerState
        // read the end of this list.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    protected ShotGunMainActivity launch(int page) {
        prefs.edit().putInt("lastPageKey", page).commit();
        return launch();
    }

    /** Closes the last screen and launches the main screen, as the launcher would. */
    protected ShotGunMainActivity launch() {
        // The earlier screen goes through pause, stop and destroy before the new one is built, as
        // when the user leaves and comes back.
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(ShotGunMainActivity.class).setup();
        // A zero idle runs the tasks already due on the main looper without moving its clock.
        idle(Duration.ZERO);
        return activity = controller.get();
    }

    protected void unlock(String key) {
        prefs.edit().putBoolean(key, true).commit();
    }

    protected void idle(Duration time) {
        shadowOf(Looper.getMainLooper()).idleFor(time);
    }

    /** One accelerometer reading, more than the pages' 100 ms shake check after the last one. */
    protected void read(float x, float y, float z) throws InterruptedException {
        // Events are stamped with System.nanoTime, the real clock, which idling the looper does
        // not move, so only a real sleep spaces readings past the check.
        Thread.sleep(110);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[] {x, y, z})
                .setTimestamp(System.nanoTime()).build());
    }

    /** The clip of the last player made, or 0. */
    protected int lastClip() {
        return players.isEmpty() ? 0 : shadowOf(players.get(players.size() - 1)).getSourceResId();
    }

    protected ShadowMediaPlayer.State lastPlayerState() {
        // Needs at least one recorded player; with an empty list this throws.
        return shadowOf(players.get(players.size() - 1)).getState();
    }

    protected void showPage(int page) {
        ((ViewPager) activity.findViewById(R.id.viewpager)).setCurrentItem(page, false);
        idle(Duration.ZERO);
    }

    protected Fragment page(int page) {
        return activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + page);
    }

    protected MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().findItem(id);
    }

    /** Taps an item of the action bar's menu. */
    protected MenuItem tapMenu(int id) {
        ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu().performIdentifierAction(id, 0);
        return menuItem(id);
    }

    /** Drags a slider to the progress and lets it go. */
    protected void release(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // setProgress alone does not end a drag, so the listener's stop-tracking call is made here
        // by hand; the tests expect the value to be applied there.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    protected View view(int page, int id) {
        return page(page).getView().findViewById(id);
    }

    /** A locked page in view registers a null listener, which the host's shadow keeps. */
    protected void dropNullListener() {
        // The cast picks the SensorEventListener overload of unregisterListener over the
        // SensorListener one.
        sensorManager.unregisterListener((SensorEventListener) null);
    }
}

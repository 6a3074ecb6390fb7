/*
 * Checks the main activity's frame around the pages: the five tabs and the last saved page at
 * launch, and the other-apps screen and its choice. It also covers the volume and sensitivity
 * sliders and what they save, the help text per page, quick mute from the menu and from a tap on
 * the gun, and the keep-screen-on flag. Most tests change a preference or a control, launch again,
 * and check that the new instance reads the saved value back.
 */
package com.lanranex.www.shotgun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class MainScreenTest extends AppTestSupport {
    @Test
    public void launchShowsTabsLastPageAndOtherAppsOnce() {
        launch(3);
        assertNotNull(activity.getSupportActionBar());
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        assertEquals(5, tabs.getTabCount());
        assertEquals("ShotGun", tabs.getTabAt(0).getText());
        assertEquals("Beretta", tabs.getTabAt(4).getText());
        assertEquals(3, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(screenKeptOn());
        // The other-apps screen opens at the first launch, with showNewApp set back to true before
        // each test.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(OtherApps.class.getName(), opened.getComponent().getClassName());

        // Recreating the activity starts nothing, so the screen comes only once.
        controller.recreate();
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void selectedPageIsSavedAndShownAtTheNextLaunch() {
        launch(0);
        tapMenu(R.id.help_menu);
        // Moving to another page hides the help text shown for the last one.
        showPage(2);
        assertEquals(View.GONE, activity.findViewById(R.id.infoTextViewMain).getVisibility());
        // Launching with no page given opens page 2, the one the pager last showed, so page
        // changes are saved as they happen.
        launch();
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
    }

    @Test
    public void volumeSliderSetsAndRestoresTheMusicVolume() {
        launch(0);
        SeekBar bar = activity.findViewById(R.id.seekBarVolume);
        int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        // With no volume saved, the slider starts at the music stream's maximum.
        assertEquals(max, bar.getProgress());
        ShotGunMainActivity.volumeMuted = true;
        release(bar, 3);
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(3, prefs.getInt("lastVolumeKey", -1));
        assertFalse(ShotGunMainActivity.volumeMuted);
        // The stream is raised behind the app's back; the next launch sets it back to the saved 3.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, max, 0);
        launch();
        assertEquals(3, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(3, ((SeekBar) activity.findViewById(R.id.seekBarVolume)).getProgress());
    }

    @Test
    public void sensitivitySliderSetsTheShakeThresholdAcrossRestarts() throws Exception {
        launch(0);
        assertEquals(5, ShotGunMainActivity.shakeThreshold);
        assertEquals(4, ((SeekBar) activity.findViewById(R.id.seekBarSensitivity)).getProgress());
        release(activity.findViewById(R.id.seekBarSensitivity), 2);
        // The saved threshold is the slider's progress plus one: progress 4 shows the default 5,
        // and progress 2 saves 3.
        assertEquals(3, prefs.getInt("shakeThresholdKey", -1));
        launch();
        assertEquals(3, ShotGunMainActivity.shakeThreshold);
        assertEquals(2, ((SeekBar) activity.findViewById(R.id.seekBarSensitivity)).getProgress());
        // With the lower threshold, a reading of 18, weaker than the other tests' 25, already
        // counts as a shake.
        read(0, 18, 0);
        assertEquals(R.raw.shotgun_rep_sound, lastClip());
    }

    @Test
    public void helpShowsAndHidesTheTextOfThePageInView() {
        launch(3);
        TextView info = activity.findViewById(R.id.infoTextViewMain);
        tapMenu(R.id.help_menu);
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals(app.getString(R.string.use_info_whip), info.getText());
        tapMenu(R.id.help_menu);
        assertEquals(View.GONE, info.getVisibility());
        // On the Beretta page the help stays hidden, while every other page shows its own text.
        showPage(4);
        tapMenu(R.id.help_menu);
        assertEquals(View.GONE, info.getVisibility());
        showPage(2);
        tapMenu(R.id.help_menu);
        assertEquals(app.getString(R.string.use_info_marine), info.getText());
        showPage(1);
        tapMenu(R.id.help_menu);
        assertEquals(app.getString(R.string.use_info_machineGun), info.getText());
        showPage(0);
        tapMenu(R.id.help_menu);
        assertEquals(app.getString(R.string.use_info_gunshot), info.getText());
        assertEquals(View.VISIBLE, info.getVisibility());
    }

    @Test
    public void quickMuteTogglesWithToastIconAndPreference() {
        launch(0);
        // The icon is identified by the drawable resource it was created from.
        assertEquals(R.drawable.ic_volume_mute_24px, shadowOf(menuItem(R.id.mute_menu).getIcon()).getCreatedFromResId());
        tapMenu(R.id.mute_menu);
        assertEquals(app.getString(R.string.quick_mute_enable), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_volume_off_24px, shadowOf(menuItem(R.id.mute_menu).getIcon()).getCreatedFromResId());
        assertTrue(prefs.getBoolean("muteEnableKey", false));
        launch();
        assertEquals(R.drawable.ic_volume_off_24px, shadowOf(menuItem(R.id.mute_menu).getIcon()).getCreatedFromResId());
        tapMenu(R.id.mute_menu);
        assertEquals(app.getString(R.string.quick_mute_disable), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_volume_mute_24px, shadowOf(menuItem(R.id.mute_menu).getIcon()).getCreatedFromResId());
        assertFalse(prefs.getBoolean("muteEnableKey", true));
    }

    @Test
    public void tapOnTheGunMutesAndRestoresOnlyWithQuickMuteOn() {
        // The saved volume 6 is applied at launch and is the level that a second tap gives back.
        prefs.edit().putInt("lastVolumeKey", 6).commit();
        launch(0);
        View gun = view(0, R.id.main_image);
        View icon = view(0, R.id.muteIconImage);
        // Without quick mute, a tap on the gun leaves the volume alone.
        gun.performClick();
        assertEquals(6, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        tapMenu(R.id.mute_menu);
        gun.performClick();
        assertEquals(0, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, icon.getVisibility());
        gun.performClick();
        assertEquals(6, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(View.GONE, icon.getVisibility());
    }

    @Test
    public void otherAppsPageSavesItsBoxClosesAndOpensTheStore() {
        OtherApps page = Robolectric.setupActivity(OtherApps.class);
        CheckBox box = page.findViewById(R.id.cb_dont_show);
        assertFalse(box.isChecked());
        box.performClick();
        assertFalse(prefs.getBoolean("newAppKey", true));
        page.findViewById(R.id.download_button).performClick();
        Intent store = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
        // From here on, starting an activity that nothing resolves throws. The market link
        // therefore fails and the page uses the https link, which the browser registered here
        // resolves.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        page.findViewById(R.id.download_button).performClick();
        assertEquals("https", shadowOf(page).getNextStartedActivity().getData().getScheme());
        page.findViewById(R.id.close_button).performClick();
        assertTrue(page.isFinishing());

        launch(0);
        // With newAppKey false the launch opens nothing, but the menu item still opens the screen,
        // whose box shows the saved choice.
        assertNull(shadowOf(activity).getNextStartedActivity());
        tapMenu(R.id.new_app_menu);
        assertEquals(OtherApps.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Robolectric.setupActivity(OtherApps.class).<CheckBox>findViewById(R.id.cb_dont_show).isChecked());
    }

    @Test
    public void screenStaysOnOnlyWithin150SecondsOfAShakeOrResume() throws Exception {
        launch(0);
        // 160 s ago is past the 150 s limit, so within 3 s of looper time the keep-on flag is
        // cleared.
        ShotGunMainActivity.lastTouchMillis = System.currentTimeMillis() - 160000;
        idle(Duration.ofSeconds(3));
        assertFalse(screenKeptOn());
        read(0, 25, 0);
        idle(Duration.ofSeconds(3));
        assertTrue(screenKeptOn());
        // While paused, the flag stays set even with an old touch time.
        controller.pause();
        ShotGunMainActivity.lastTouchMillis = System.currentTimeMillis() - 160000;
        idle(Duration.ofSeconds(3));
        assertTrue(screenKeptOn());
        // Resuming counts as fresh use and keeps the screen on until the touch time is made old
        // again.
        controller.resume();
        idle(Duration.ofSeconds(3));
        assertTrue(screenKeptOn());
        ShotGunMainActivity.lastTouchMillis = System.currentTimeMillis() - 160000;
        idle(Duration.ofSeconds(3));
        assertFalse(screenKeptOn());
    }

    private boolean screenKeptOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }
}

/*
 * Hosts the gun pages in a ViewPager with tabs, plus volume and shake-sensitivity sliders and a
 * menu for help text, quick mute and the other-apps screen. onCreate loads saved settings into
 * public static fields that the fragments read and write directly, so preferences and
 * preferencesEditor must be assigned before any code that uses them. A Handler re-posts
 * keepAwakeRunnable every keepAwakeIntervalMillis, and updateScreenOnFlag drops
 * FLAG_KEEP_SCREEN_ON once lastTouchMillis, which shakes refresh, is older than idleTimeoutMillis.
 * The loop is posted in onCreate and onResume and removed in onPause.
 */
package com.lanranex.www.shotgun;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

public class ShotGunMainActivity extends AppCompatActivity {
    GunPagerAdapter pagerAdapter;

    //Last page in pager
    public static int lastPage;
    //Volume Mute stuff
    public static boolean volumeMuted;
    /**
     * Whether tapping a gun image may mute the stream; persisted as muteEnableKey and toggled from
     * the menu.
     */
    public static boolean muteEnabled;
    /**
     * Static, so it survives activity recreation within the process; once false the other-apps
     * screen is not opened automatically again.
     */
    public static boolean showNewApp = true;
    //Seekbar for volume
    SeekBar volumeSeekBar = null;

    //Locks and their respective unlock states
    public static boolean machineGunUnlocked;
    public static boolean berettaUnlocked;

    //All Fragment Switching Globals
    public static AudioManager audioManager;
    public static SharedPreferences preferences;
    public static SharedPreferences.Editor preferencesEditor;
    /**
     * Tracks whether infoTextView is shown, so toggleInfoText can flip it.
     */
    boolean infoVisible = false;
    TextView infoTextView;
    /**
     * Shake sensitivity in g², 1 or more: slider progress plus one, default 5.
     */
    public static int shakeThreshold;
    /**
     * Last user activity in ms; reset on create and resume and by strong shakes in the gun page.
     */
    public static long lastTouchMillis;
    public static boolean airHornEnabled;
    public static boolean whipEnabled;

    /**
     * 150000 ms, i.e. 150 s without a shake before the screen may turn off.
     */
    public static long idleTimeoutMillis = 150000;
    public static long keepAwakeIntervalMillis = 3000; // check every 3 seconds
    public static Handler handler;

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrollStateChanged(int position) { }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Any call here hides the info text. onPageSelected(int) saves the position as lastPageKey, which
            // onCreate restores.
            infoTextView = (TextView) findViewById(R.id.infoTextViewMain);
            infoTextView.setVisibility(View.GONE);
            infoVisible = false;
        }

        @Override
        public void onPageSelected(int position) {
            preferencesEditor.putInt ("lastPageKey" , position);
            preferencesEditor.apply();
        }
    };

    /**
     * Callers must set infoTextView first; onOptionsItemSelected looks it up right before calling.
     */
    private void toggleInfoText() {
        if (!infoVisible) {
            infoTextView.setVisibility(View.VISIBLE);
            infoVisible = true;
        } else {
            infoTextView.setVisibility(View.GONE);
            infoVisible = false;
        }
    }

    /**
     * Loads the stream range into the volume slider, applies the saved volume and persists slider
     * changes; any exception is only printed, so the rest of onCreate still runs.
     */
    private void setupVolume() {
        try {
            //Get reference to seekbar
            volumeSeekBar = (SeekBar) findViewById(R.id.seekBarVolume);
            //Get reference to audio manager
            audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
            //Get max value for volume and set max value for seekbar
            int volume_level = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            volumeSeekBar.setMax(volume_level);
            int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            // maxVolumeKey is written just before it is read below, so with no saved volume the
            // stream goes to full; e.g. max 15 with no lastVolumeKey sets 15.
            preferencesEditor.putInt("maxVolumeKey", audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            preferencesEditor.apply();
            //Set seekbar progress
            if (preferences.contains("lastVolumeKey")) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, preferences.getInt("lastVolumeKey", volume), 0);
            }
            else {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, preferences.getInt("maxVolumeKey", volume), 0);
            }

            //Set progress of slider
            volumeSeekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
            //Register seekbar event listener
            volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean isTouch) {

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    // The volume is applied and saved only when the drag ends, not on every
                    // progress change.
                    int seekBarProgFinal = volumeSeekBar.getProgress();
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, seekBarProgFinal, 0);
                    // Saves the volume the stream actually took, read back from the audio manager,
                    // and clears volumeMuted since the user chose a level.
                    preferencesEditor.putInt("lastVolumeKey", audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
                    preferencesEditor.apply();
                    volumeMuted = false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openOtherApps() {
        Intent i = new Intent(getApplicationContext(), OtherApps.class);
        startActivity(i);
    }

    public void updateScreenOnFlag(long now) {
        // With the 150000 ms timeout, a last shake 160 s ago clears the flag, while one 60 s ago
        // keeps the screen on.
        long idleMillis = now - lastTouchMillis;

        Window w = getWindow();

        if (idleMillis > idleTimeoutMillis) {
            // User has been idle too long — allow screen off
            w.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            // Force awake
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    public Runnable keepAwakeRunnable = new Runnable() {
        @Override
        public void run() {
            long now = System.currentTimeMillis();
            updateScreenOnFlag(now);
            // Re-posts itself, so the check repeats every 3 s until onPause removes it.
            handler.postDelayed(this, keepAwakeIntervalMillis);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the idle clock at creation so the screen stays on for the first full timeout.
        lastTouchMillis = System.currentTimeMillis();
        handler = new Handler();
        handler.postDelayed(keepAwakeRunnable, keepAwakeIntervalMillis);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setElevation(0.0F);
        }
        setContentView(R.layout.activity_main_shotgun);

        // This is to get whether or not we've already shown the new apps page so we don't get it
        // every time the orientation of the screen is changed
        if (savedInstanceState != null) {
            showNewApp = savedInstanceState.getBoolean("showNewApp");
        }

        //Setup ViewPager content
        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        pagerAdapter = new GunPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);

        //Setup tabs
        TabLayout tabLayout = (TabLayout) findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);

        //Setup the KEEP_SCREEN_ON flag
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Setup SharedPreferences
        preferences = getSharedPreferences("ShotGunMainPreferences", Context.MODE_PRIVATE);
        // Shared with the fragments through the static fields; set up before setCurrentItem, the
        // sliders and setupVolume, all of which write through this editor.
        preferencesEditor = preferences.edit();

        //Setup Locks
        machineGunUnlocked = preferences.getBoolean("machineGunKey", false);
        berettaUnlocked = preferences.getBoolean("berettaKey", false);
        airHornEnabled = preferences.getBoolean("airHornKey", false);
        whipEnabled = preferences.getBoolean("whipKey", false);

        //Last page shown
        lastPage = preferences.getInt("lastPageKey", 0);

        //Mute Enabled
        muteEnabled = preferences.getBoolean("muteEnableKey", false);

        //Have we shown the new apps page yet?
        if (showNewApp)
            showNewApp = preferences.getBoolean("newAppKey", true);

        // Selecting the saved page can fire onPageSelected, which writes through
        // preferencesEditor, so this follows its setup.
        viewPager.setCurrentItem(lastPage);

        //Setup shake trigger
        final SeekBar shakeBar = (SeekBar) findViewById(R.id.seekBarSensitivity);
        shakeThreshold = preferences.getInt("shakeThresholdKey", 5);
        // Slider progress is threshold minus one, so progress 0 maps to threshold 1 and the
        // default 5 shows as progress 4.
        shakeBar.setProgress(shakeThreshold - 1);
        shakeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean isTouch) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                preferencesEditor.putInt("shakeThresholdKey", shakeBar.getProgress() + 1);
                preferencesEditor.apply();
                // Updates the static threshold the gun page compares shakes against, taking effect
                // on the next sensor event.
                shakeThreshold = shakeBar.getProgress() + 1;
            }
        });

        //Setup the volume seekbar
        setupVolume();

        // Cleared before opening so a later onCreate in the same process does not open the screen
        // again.
        if(showNewApp) {
            showNewApp = false;
            openOtherApps();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        // The item at index 1 of the inflated menu gets the icon matching muteEnabled.
        MenuItem t = menu.getItem(1);
        Drawable muteIcon;
        if (muteEnabled) {
            muteIcon = ContextCompat.getDrawable(this, R.drawable.ic_volume_off_24px);
        } else {
            muteIcon = ContextCompat.getDrawable(this, R.drawable.ic_volume_mute_24px);
        }
        t.setIcon(muteIcon);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int id = item.getItemId();

        infoTextView = (TextView) findViewById(R.id.infoTextViewMain);

        if (id ==  R.id.help_menu) {
            // For each page flag that is set, that page's help text is loaded and the panel
            // toggled, so a second tap on help hides it.
            if (ShotgunFragment.userVisible) {
                infoTextView.setText(getString(R.string.use_info_gunshot));
                toggleInfoText();
            }

            if (MachineGunFragment.userVisible) {
                infoTextView.setText(getString(R.string.use_info_machineGun));
                toggleInfoText();
            }

            if (AirHornFragment.isUserVisible) {
                infoTextView.setText(getString(R.string.use_info_marine));
                toggleInfoText();
            }

            if (WhipFragment.isUserVisible) {
                infoTextView.setText(getString(R.string.use_info_whip));
                toggleInfoText();
            }
            return true;
        } else if (id ==  R.id.mute_menu) {
            int muteIcon;
            // Flips quick mute, shows a toast, swaps the icon and persists the new value as
            // muteEnableKey.
            if (muteEnabled) {
                Toast.makeText(ShotGunMainActivity.this, getString(R.string.quick_mute_disable), Toast.LENGTH_SHORT).show();
                muteEnabled = false;
                muteIcon = R.drawable.ic_volume_mute_24px;
            } else {
                Toast.makeText(ShotGunMainActivity.this, getString(R.string.quick_mute_enable), Toast.LENGTH_SHORT).show();
                muteEnabled = true;
                muteIcon = R.drawable.ic_volume_off_24px;
            }
            item.setIcon(muteIcon);
            preferencesEditor.putBoolean("muteEnableKey", muteEnabled);
            preferencesEditor.apply();
            return true;
        } else if (id == R.id.new_app_menu) {
            openOtherApps();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // removeCallbacks drops every pending post of the runnable, which stops the keep-awake
        // loop while paused.
        handler.removeCallbacks(keepAwakeRunnable);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming counts as activity and turns keep-screen-on back on before restarting the loop.
        lastTouchMillis = System.currentTimeMillis();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        handler.postDelayed(keepAwakeRunnable, keepAwakeIntervalMillis);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Put the showNewApp value into the bundle so it can be retrieved in onCreate when the
        // app is restarted
        outState.putBoolean("showNewApp", showNewApp);
    }
}

/*
 * Boots the main activity under Robolectric with native rendering on a 360 x 640 dp xhdpi screen,
 * after giving the sensor service an accelerometer. It then drains the main looper, prints the tab
 * titles and which page the pager shows with its lock state, and renders the whole window into a
 * PNG. Each step reads what the one before it left. The sensor must exist before the activity is
 * created, and views reach their final state and size only after the looper has run.
 */
package com.lanranex.www.shotgun;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSensor;

import java.io.FileOutputStream;

/**
 * The start, not a test (its name keeps `mvn test` from running it): Robolectric is the Android
 * host, and this adds the accelerometer (the device's part), builds ShotGunMainActivity, prints
 * what the screen shows and writes target/shotgun-main.png. Run: mvn -B -q test -Dtest=AppLauncher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppLauncher {
    @Test
    public void start() throws Exception {
        SensorManager sensorManager = (SensorManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.SENSOR_SERVICE);
        // Without this sensor the activity toasts and finishes at start, as GunPagesTest checks,
        // so there would be nothing to read.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        ShotGunMainActivity activity = Robolectric.setupActivity(ShotGunMainActivity.class);
        shadowOf(Looper.getMainLooper()).idle();

        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        StringBuilder titles = new StringBuilder("Tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Titles are joined as "Tabs: A | B | C": the first gets a single space and each later
            // one gets " | ".
            titles.append(i == 0 ? " " : " | ").append(tabs.getTabAt(i).getText());
        }
        System.out.println(titles);
        ViewPager pager = activity.findViewById(R.id.viewpager);
        int page = pager.getCurrentItem();
        // The pager's adapter tags each page fragment "android:switcher:<pager id>:<position>", so
        // this finds the fragment in view.
        Fragment shown = activity.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + page);
        boolean locked = shown.getView().findViewById(R.id.lockedScreen).getVisibility() == View.VISIBLE;
        System.out.println("Page in view: " + tabs.getTabAt(page).getText() + (locked ? " (locked)" : " (unlocked)"));

        View window = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/shotgun-main.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window picture: target/shotgun-main.png");
    }
}

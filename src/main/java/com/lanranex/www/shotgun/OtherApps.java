/*
 * Shows a promotion for another app with a checkbox that decides whether it opens at startup, a
 * close button and a store download button. The checkbox writes newAppKey in the same preferences
 * file ShotGunMainActivity reads when deciding whether to open this screen.
 */
package com.lanranex.www.shotgun;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class OtherApps extends AppCompatActivity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_other_apps);

    final CheckBox checkBox = (CheckBox) findViewById(R.id.cb_dont_show);
    SharedPreferences prefs = getSharedPreferences("ShotGunMainPreferences", MODE_PRIVATE);
    // A checked box means newAppKey is false, i.e. do not show this screen again; with no saved
    // key the box starts unchecked.
    checkBox.setChecked(!prefs.getBoolean("newAppKey", true));

    checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor ed;
        if (checkBox.isChecked()) {
          ed = getSharedPreferences("ShotGunMainPreferences", MODE_PRIVATE).edit();
          ed.putBoolean("newAppKey", false);
        }
        else {
          ed = getSharedPreferences("ShotGunMainPreferences", MODE_PRIVATE).edit();
          ed.putBoolean("newAppKey", true);
        }

        // apply saves in the background, so the tap does not block the UI thread while one editor
        // covers both branches.
        ed.apply();
      }
    });

    ImageView ib = findViewById(R.id.close_button);
    ib.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Closing just finishes this activity, returning to whatever started it.
        finish();
      }
    });

    Button b = findViewById(R.id.download_button);
    b.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Opens the store listing through whichever app handles the market: scheme, or on the web
        // when no app does.
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("market://details?id=com.example.machinegun"));
        try {
          startActivity(i);
        } catch (ActivityNotFoundException e) {
          startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.machinegun")));
        }
      }
    });
  }
}

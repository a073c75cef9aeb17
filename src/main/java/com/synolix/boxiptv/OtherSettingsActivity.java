/*
 * Lets the user choose a 12- or 24-hour clock for the guide. onCreate opens the preferences, shows
 * the current Config.hourFormat and wires two buttons that both go through saveHourFormat, which
 * writes the preference, updates the shared static value and redraws the label.
 */
package com.synolix.boxiptv;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.synolix.boxiptv.util.Config;

/**
 * Shows and changes the guide's hour format (Config.hourFormat, "12" or "24"), kept in the
 * "hour_format" preference that the home screen loads.
 */
public class OtherSettingsActivity extends Activity {
    Context context = this;
    SharedPreferences prefs;
    TextView hourFormatText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_other_settings);
        // Opened under Config.bundleIdKey, so the write in saveHourFormat lands in the same
        // preferences file other screens read.
        prefs = context.getSharedPreferences(Config.bundleIdKey, Context.MODE_PRIVATE);
        hourFormatText = findViewById(R.id.txt_hour_format);
        showHourFormat();
        Button btn12 = findViewById(R.id.btn_hour_12);
        Button btn24 = findViewById(R.id.btn_hour_24);
        btn12.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveHourFormat("12");
            }
        });
        btn24.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveHourFormat("24");
            }
        });
    }

    private void saveHourFormat(String format) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("hour_format", format);
        // commit writes synchronously, so the value is stored before the static copy below
        // changes. Config.hourFormat is set too, so screens already running see the new format
        // without reloading preferences.
        editor.commit();
        Config.hourFormat = format;
        // Must come after the assignment above, since showHourFormat formats Config.hourFormat
        // rather than the stored preference.
        showHourFormat();
    }

    private void showHourFormat() {
        hourFormatText.setText(context.getString(R.string.other_hour_format, Config.hourFormat));
    }
}

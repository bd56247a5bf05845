/*
 * Builds the settings screen from the preferencias resource and fills the frequency list's labels
 * from Config.frecuencias. Whenever the frequency changes, it zeroes the tiempoTranscurrido
 * counter in the app's shared preferences and sends the chosen value to the analytics tracker as
 * an event.
 */
package lorvano.updateforchromium;

import lorvano.updateforchromium.util.AnalyticsApplication;
import lorvano.updateforchromium.util.Config;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.google.android.gms.analytics.HitBuilders;

public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferencias);//Preferencias por defecto: Config.namepackage
        ListPreference tiempo = (ListPreference) findPreference("tiempo");
        // setEntries changes only the labels shown; the value saved under tiempo comes from the
        // preference's entry values, which must match these labels one for one.
        tiempo.setEntries(Config.frecuencias);
        //Nueva frecuencia: el servicio vuelve a contar desde 0
        tiempo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // This runs before the new value is stored, and returning true lets it be saved;
                // settingsEditTheKeysTheAppReads sees the counter drop from 5 to 0.
                getSharedPreferences(Config.namepackage, MODE_PRIVATE).edit().putInt("tiempoTranscurrido", 0).apply();
                ((AnalyticsApplication) getApplication()).getDefaultTracker()
                        .send(new HitBuilders.EventBuilder().setCategory("tiempo").setAction(String.valueOf(newValue)).build());
                return true;
            }
        });
    }
}

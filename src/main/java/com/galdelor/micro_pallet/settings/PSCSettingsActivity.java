/*
 * Shows the app's general options (GPS use, default gateway name, custom gateway name) and keeps
 * them in a PSCSettings object stored as JSON under kSettings in the app_name shared-preferences
 * file. The fragment loads that object when attached and mirrors it into the preference widgets.
 * On each widget change it updates the object, redraws the widgets and saves the object at once.
 * Up simply closes the screen without setting a result.
 */
package com.galdelor.micro_pallet.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.galdelor.micro_pallet.R;
import com.galdelor.micro_pallet.model.PSCSettings;
import com.galdelor.micro_pallet.util.PSCUtil;
import com.google.gson.Gson;

public class PSCSettingsActivity extends ActionBarActivity {

    /**
     * Keys that must exist in R.xml.pref_general, since findPreference results are cast and used
     * without a null check.
     */
    public static final String KEY_ENABLE_NAME = "def_name_enable";
    public static final String KEY_DEFAULT_NAME = "def_name";
    public static final String KEY_ENABLE_GPS = "gps_enable";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        getFragmentManager().beginTransaction().replace(android.R.id.content, new GeneralPreferenceFragment()).commit();
    }

    // override the onOptionsItemSelected() function to handle the appbar item clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret_value = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                ret_value = true;
                break;
            default:
                ret_value = super.onOptionsItemSelected(item);
        } // switch

        return ret_value;
    }

    /**
     * Shows the general preferences and stores them as app settings.
     */
    public static class GeneralPreferenceFragment
            extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener {

        private Context mContext;

        private PSCSettings mSettings;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            mContext = activity.getBaseContext();

            // Loaded here rather than in onCreate because updateSetting in onCreate reads
            // mSettings straight away.
            restoreAppData(mContext);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_general);

            updateSetting();
        } // onCreate

        @Override
        public void onResume() {
            super.onResume();
            // Listens only while resumed; changes are saved as they arrive, not when the screen
            // closes.
            this.getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            this.getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {

            if (s.equals(KEY_ENABLE_GPS)) {
                CheckBoxPreference pref = (CheckBoxPreference) findPreference(KEY_ENABLE_GPS);
                mSettings.setUseGPS(pref.isChecked());
            } else if (s.equals(KEY_ENABLE_NAME)) {
                CheckBoxPreference pref_cb = (CheckBoxPreference) findPreference(KEY_ENABLE_NAME);
                mSettings.setUseDefaultName(pref_cb.isChecked());

                // When the default name is enabled, the gateway name is the phone's own ID; the
                // Wi-Fi MAC is a fixed placeholder on current Android, or none with Wi-Fi off.
                if (pref_cb.isChecked()) {
                    mSettings.setGatewayName(PSCUtil.getPhoneId(mContext));
                }
            } else if (s.equals(KEY_DEFAULT_NAME)) {
                EditTextPreference editTextPreference = (EditTextPreference) findPreference(KEY_DEFAULT_NAME);
                // User edits arrive here while the default name is off, because updateSetting
                // disables this field otherwise.
                mSettings.setGatewayName(editTextPreference.getText());
            }

            // Redraws before saving so the summary and enabled state follow the model.
            updateSetting();
            storeAppData(mContext);
        }

        /**
         * Pushes the model into all three widgets; the name field shows the gateway name as both
         * its summary and its text, and is editable only while the default name is off.
         */
        private void updateSetting() {
            CheckBoxPreference pref_cb = (CheckBoxPreference) findPreference(KEY_ENABLE_GPS);
            pref_cb.setChecked(mSettings.isUseGPS());

            pref_cb = (CheckBoxPreference) findPreference(KEY_ENABLE_NAME);
            pref_cb.setChecked(mSettings.isUseDefaultName());

            EditTextPreference editTextPreference = (EditTextPreference) findPreference(KEY_DEFAULT_NAME);
            editTextPreference.setSummary(mSettings.getGatewayName());
            editTextPreference.setText(mSettings.getGatewayName());
            editTextPreference.setEnabled(!mSettings.isUseDefaultName());
        } // updateSetting

        private void restoreAppData(Context context) {
            if (context != null) {
                SharedPreferences settings = context.getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);

                Gson gson = new Gson();
                String gsonString = settings.getString("kSettings", null);
                // A missing kSettings key gives a null string, for which Gson returns null, so a
                // fresh PSCSettings built from the context is used instead.
                mSettings = gson.fromJson(gsonString, PSCSettings.class);
                if (mSettings == null) {
                    mSettings = new PSCSettings(context);
                }
            }
        } // restoreAppData

        private void storeAppData(Context context) {
            if (context != null) {
                SharedPreferences settings = context.getSharedPreferences(getResources().getString(R.string.app_name), MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                Gson gson = new Gson();
                // The whole object is rewritten on each change; apply() updates memory at once and
                // disk in the background.
                editor.putString("kSettings", gson.toJson(mSettings));

                editor.apply();
            }
        } // storeAppData

    } // GeneralPreferenceFragment
}

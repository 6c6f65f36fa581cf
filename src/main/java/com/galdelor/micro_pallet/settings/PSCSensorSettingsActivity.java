/*
 * Lets the user edit the sensor configuration, which is kept as two JSON-serialised page objects
 * in the app_name shared-preferences file, through a screen of number-picker preferences. The
 * fragment loads both pages in onCreate and pushes their fields into the pickers. It copies each
 * picker change back into the matching page field and writes both pages back in onDestroy. The
 * host activity puts a two-button dialog in front of both Up and Back and reports the choice to
 * its caller as a result code. A separate reset entry ends the screen with its own result code.
 */
package com.galdelor.micro_pallet.settings;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.galdelor.bmidialog.BMIDialog;
import com.galdelor.bmidialog.BMIDialogType;
import com.galdelor.micro_pallet.R;
import com.galdelor.micro_pallet.model.PSCFirstPageSettings;
import com.galdelor.micro_pallet.model.PSCSecondPageSettings;
import com.google.gson.Gson;

import java.util.Locale;

@SuppressWarnings("deprecation")
public class PSCSensorSettingsActivity extends ActionBarActivity {

    // Intent Result
    public static final int RESULT_RESET_FLAGS = 1;

    /**
     * Keys of the picker preferences, compared against in onSharedPreferenceChanged; each must
     * exist in R.xml.sensor_settings, since findPreference results are cast and used without a
     * null check.
     */
    public static final String PREF_ACT_THRESHOLD = "activation_threshold";
    public static final String PREF_SH_THRESHOLD = "shock_threshold";
    public static final String PREF_LOW_THRESHOLD = "low_threshold";
    public static final String PREF_HIGH_THRESHOLD = "high_threshold";
    public static final String PREF_ADV_INT_THRESHOLD = "adv_interval";
    public static final String PREF_ADV_TIME_THRESHOLD = "adv_time";
    public static final String PREF_CONN_INT_THRESHOLD = "connection_interval";
    public static final String PREF_TIME_CORR_THRESHOLD = "time_correction";
    public static final String PREF_TIME_WAKEUP_THRESHOLD = "time_wakeup";
    public static final String PREF_INT_WAKEUP_THRESHOLD = "interval_wakeup";

    /**
     * Key of the reset entry, which acts only as a button; its click handler is attached in the
     * fragment's onCreate.
     */
    public static final String PREF_RESET_FLAGS = "sensor_settings_reset";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shows the Up arrow so that onOptionsItemSelected receives android.R.id.home.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Uses replace rather than add, so a recreated activity swaps out any fragment the
        // framework restored instead of stacking a second one over it.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SensorSettingsFragment()).commit();
    }

    // override the onOptionsItemSelected() function to handle the appbar item clicks
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ret_value = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                BMIDialog dialog;

                String title = getString(R.string.action_settings_mode);
                String mes = getString(R.string.settings_apply);

                // Both buttons close the screen and only the result code differs: RESULT_OK is -1
                // and RESULT_CANCELED is 0, while RESULT_RESET_FLAGS is 1, so the caller can tell
                // all three outcomes apart.
                dialog = new BMIDialog(this, BMIDialogType.DIALOG_TWO_BUTTON, title, mes, "OK", "CANCEL");
                dialog.setOnClickLeft(new BMIDialog.OnClickLeftDialogListener() {
                    @Override
                    public void onClickLeft() {
                        setResult(RESULT_OK);
                        finish();
                    }
                });

                dialog.setOnClickRight(new BMIDialog.OnClickRightDialogListener() {
                    @Override
                    public void onClickRight() {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });

                dialog.show();
                // Returning true marks the Up click as consumed, so nothing else navigates away
                // while the dialog is open.
                ret_value = true;
                break;
            default:
                ret_value = super.onOptionsItemSelected(item);
        } // switch

        return ret_value;
    }

    @Override
    public void onBackPressed() {

        BMIDialog dialog;

        String title = getString(R.string.action_settings_mode);
        String mes = getString(R.string.settings_apply);

        dialog = new BMIDialog(this, BMIDialogType.DIALOG_TWO_BUTTON, title, mes, "OK", "CANCEL");
        // Same dialog as for Up, but the buttons call the superclass onBackPressed, because
        // calling this override again would just reopen the dialog.
        dialog.setOnClickLeft(new BMIDialog.OnClickLeftDialogListener() {
            @Override
            public void onClickLeft() {
                setResult(RESULT_OK);
                PSCSensorSettingsActivity.super.onBackPressed();
            }
        });

        dialog.setOnClickRight(new BMIDialog.OnClickRightDialogListener() {
            @Override
            public void onClickRight() {
                setResult(RESULT_CANCELED);
                PSCSensorSettingsActivity.super.onBackPressed();
            }
        });

        // Default back handling is not run here, so the screen stays open until a dialog button is
        // pressed.
        dialog.show();
    }

    /**
     * Shows the sensor settings and keeps them in sync with the stored page settings.
     */
    public static class SensorSettingsFragment
            extends PreferenceFragment
            implements SharedPreferences.OnSharedPreferenceChangeListener
    {

        /**
         * Application context captured in onAttach; restorePages and storePages both skip their
         * work while it is null.
         */
        private Context mContext;

        /**
         * Working copies of the two stored pages; picker changes land here at once but are
         * persisted only in onDestroy.
         */
        private PSCFirstPageSettings mFirstPageSettings;
        private PSCSecondPageSettings mSecondPageSettings;

        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);

            // onAttach runs before onCreate, so the context is ready when restorePages is called
            // there.
            mContext = activity.getApplicationContext();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The layout must be loaded before findPreference below and before restorePages, whose
            // show methods look up every picker by key.
            addPreferencesFromResource(R.xml.sensor_settings);

            Preference button = findPreference(PREF_RESET_FLAGS);
            button.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    String title = getString(R.string.action_reset_flags);
                    String mes = getString(R.string.reset_flags_sure);

                    // Only the left button gets a listener: it ends the activity with
                    // RESULT_RESET_FLAGS and leaves the page objects as they are, and storePages
                    // still runs in onDestroy.
                    BMIDialog dialog = new BMIDialog(getActivity(), BMIDialogType.DIALOG_TWO_BUTTON, title, mes, "OK", "CANCEL");
                    dialog.setOnClickLeft(new BMIDialog.OnClickLeftDialogListener() {
                        @Override
                        public void onClickLeft() {
                            getActivity().setResult(RESULT_RESET_FLAGS);
                            getActivity().finish();
                        }
                    });
                    dialog.show();

                    return true;
                }
            });

            restorePages();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Listens only between onResume and onPause; this is the store the pickers persist
            // into, not the app_name file that holds the JSON pages.
            this.getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            super.onPause();
            this.getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Pages are saved here, so edits made while the screen was open are persisted
            // whichever result code the activity finished with.
            storePages();
        }

        /**
         * Runs once from onCreate and needs both the context from onAttach and the loaded layout.
         */
        private void restorePages() {
            if (mContext != null) {
                // Same file name, app_name, as the general settings screen uses; the pages live
                // under kFirstPageSettings and kSecondPageSettings.
                SharedPreferences settings = mContext.getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);

                Gson gson = new Gson();
                String gsonString = settings.getString("kFirstPageSettings", null);
                // Gson returns null for a null string, so a missing key falls through to a
                // default-constructed page.
                mFirstPageSettings = gson.fromJson(gsonString, PSCFirstPageSettings.class);
                if (mFirstPageSettings == null) {
                    mFirstPageSettings = new PSCFirstPageSettings();
                }

                gsonString = settings.getString("kSecondPageSettings", null);
                mSecondPageSettings = gson.fromJson(gsonString, PSCSecondPageSettings.class);
                if (mSecondPageSettings == null) {
                    mSecondPageSettings = new PSCSecondPageSettings();
                }

                // Pushing the stored values into the pickers overrides whatever the pickers had
                // persisted in their own store.
                showFirstPageSettings();
                showSecondPageSettings();
            }
        } // restorePages

        /**
         * Both pages are written whether or not they changed.
         */
        private void storePages() {
            if (mContext != null) {
                SharedPreferences settings = mContext.getSharedPreferences(getResources().getString(R.string.app_name), Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();

                Gson gson = new Gson();
                editor.putString("kFirstPageSettings", gson.toJson(mFirstPageSettings));
                editor.putString("kSecondPageSettings", gson.toJson(mSecondPageSettings));

                // apply() updates the in-memory preferences at once and writes to disk in the
                // background.
                editor.apply();
            }
        }

        private void showFirstPageSettings() {
            if (mFirstPageSettings != null) {
                PSCIntNumberPicker pickerInt = (PSCIntNumberPicker) findPreference(PREF_ACT_THRESHOLD);
                pickerInt.setValue(mFirstPageSettings.activationThreshold);
                // Locale.ENGLISH keeps summaries independent of the device locale; for example, a
                // shock threshold of 1.5 is shown as "1.50 mg", never with a comma.
                pickerInt.setSummary(String.format(Locale.ENGLISH, "%d mg", mFirstPageSettings.activationThreshold));

                PSCNumberPicker pickerFloat = (PSCNumberPicker) findPreference(PREF_SH_THRESHOLD);
                pickerFloat.setValue(mFirstPageSettings.shockThreshold);
                pickerFloat.setSummary(String.format(Locale.ENGLISH, "%.2f mg", mFirstPageSettings.shockThreshold));

                pickerInt = (PSCIntNumberPicker) findPreference(PREF_LOW_THRESHOLD);
                pickerInt.setValue(mFirstPageSettings.lowLimit);
                pickerInt.setSummary(String.format(Locale.ENGLISH, "%d °C", mFirstPageSettings.lowLimit));

                pickerInt = (PSCIntNumberPicker) findPreference(PREF_HIGH_THRESHOLD);
                pickerInt.setValue(mFirstPageSettings.highLimit);
                pickerInt.setSummary(String.format(Locale.ENGLISH, "%d °C", mFirstPageSettings.highLimit));

                PSCDoubleNumberPicker pickerDouble = (PSCDoubleNumberPicker) findPreference(PREF_ADV_INT_THRESHOLD);
                pickerDouble.setValue(mFirstPageSettings.advInterval);
                // This summary is the value's own toString, with no unit appended.
                pickerDouble.setSummary(mFirstPageSettings.advInterval.toString());

                pickerInt = (PSCIntNumberPicker) findPreference(PREF_ADV_TIME_THRESHOLD);
                pickerInt.setValue(mFirstPageSettings.advTime);
                pickerInt.setSummary(String.format(Locale.ENGLISH, "%d s", mFirstPageSettings.advTime));

                pickerFloat = (PSCNumberPicker) findPreference(PREF_CONN_INT_THRESHOLD);
                pickerFloat.setValue(mFirstPageSettings.connectionInterval);
                pickerFloat.setSummary(String.format(Locale.ENGLISH, "%.2f ms", mFirstPageSettings.connectionInterval));
            }
        } // showFirstPageSettings

        private void showSecondPageSettings() {
            if (mSecondPageSettings != null) {
                PSCIntNumberPicker pickerInt = (PSCIntNumberPicker) findPreference(PREF_TIME_CORR_THRESHOLD);
                pickerInt.setValue(mSecondPageSettings.timeCorrection);
                pickerInt.setSummary(String.format(Locale.ENGLISH, "%d ms", mSecondPageSettings.timeCorrection));

                pickerInt = (PSCIntNumberPicker) findPreference(PREF_TIME_WAKEUP_THRESHOLD);
                // Stored in milliseconds but shown in whole minutes; integer division drops the
                // remainder, so 90000 ms becomes 90 s and then 1 min.
                pickerInt.setValue(mSecondPageSettings.timeWakeup / 1000 / 60);
                pickerInt.setSummary(String.format(Locale.ENGLISH, "%d min",  mSecondPageSettings.timeWakeup / 1000 / 60));

                pickerInt = (PSCIntNumberPicker) findPreference(PREF_INT_WAKEUP_THRESHOLD);
                pickerInt.setValue(mSecondPageSettings.intervalWakeup  / 1000 / 60);
                pickerInt.setSummary(String.format(Locale.ENGLISH, "%d min", mSecondPageSettings.intervalWakeup / 1000 / 60));
            }
        } // showSecondPageSettings

        /**
         * Copies the changed picker into the matching page field, then redraws both pages so every
         * summary reflects the model.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String s) {

            if (s.equals(PREF_ACT_THRESHOLD)) {
                if (mFirstPageSettings != null) {
                    PSCIntNumberPicker pref = (PSCIntNumberPicker) findPreference(PREF_ACT_THRESHOLD);
                    mFirstPageSettings.activationThreshold = pref.getValue();
                }
            }
            else if (s.equals(PREF_SH_THRESHOLD)) {
                if (mFirstPageSettings != null) {
                    PSCNumberPicker pref = (PSCNumberPicker) findPreference(PREF_SH_THRESHOLD);
                    mFirstPageSettings.shockThreshold = pref.getValue();
                }
            }
            else if (s.equals(PREF_LOW_THRESHOLD)) {
                if (mFirstPageSettings != null) {
                    PSCIntNumberPicker pref = (PSCIntNumberPicker) findPreference(PREF_LOW_THRESHOLD);
                    mFirstPageSettings.lowLimit = pref.getValue();
                }
            }
            else if (s.equals(PREF_HIGH_THRESHOLD)) {
                if (mFirstPageSettings != null) {
                    PSCIntNumberPicker pref = (PSCIntNumberPicker) findPreference(PREF_HIGH_THRESHOLD);
                    mFirstPageSettings.highLimit = pref.getValue();
                }
            }
            else if (s.equals(PREF_ADV_INT_THRESHOLD)) {
                if (mFirstPageSettings != null) {
                    PSCDoubleNumberPicker pref = (PSCDoubleNumberPicker) findPreference(PREF_ADV_INT_THRESHOLD);
                    mFirstPageSettings.advInterval = pref.getValue();
                }
            }
            else if (s.equals(PREF_ADV_TIME_THRESHOLD)) {
                if (mFirstPageSettings != null) {
                    PSCIntNumberPicker pref = (PSCIntNumberPicker) findPreference(PREF_ADV_TIME_THRESHOLD);
                    mFirstPageSettings.advTime = pref.getValue();
                }
            }
            else if (s.equals(PREF_CONN_INT_THRESHOLD)) {
                if (mFirstPageSettings != null) {
                    PSCNumberPicker pref = (PSCNumberPicker) findPreference(PREF_CONN_INT_THRESHOLD);
                    mFirstPageSettings.connectionInterval = pref.getValue();
                }
            }
            else if (s.equals(PREF_TIME_CORR_THRESHOLD)) {
                if (mSecondPageSettings != null) {
                    PSCIntNumberPicker pref = (PSCIntNumberPicker) findPreference(PREF_TIME_CORR_THRESHOLD);
                    // The cast narrows the picker value to a byte, so values outside -128..127
                    // wrap; for example, 200 is stored as -56.
                    mSecondPageSettings.timeCorrection = (byte) pref.getValue();
                }
            }
            else if (s.equals(PREF_TIME_WAKEUP_THRESHOLD)) {
                if (mSecondPageSettings != null) {
                    PSCIntNumberPicker pref = (PSCIntNumberPicker) findPreference(PREF_TIME_WAKEUP_THRESHOLD);
                    // The picker holds minutes and the page stores milliseconds; for example, 5
                    // min becomes 300000.
                    mSecondPageSettings.timeWakeup = pref.getValue() * 60 * 1000;
                }
            }
            else if (s.equals(PREF_INT_WAKEUP_THRESHOLD)) {
                if (mSecondPageSettings != null) {
                    PSCIntNumberPicker pref = (PSCIntNumberPicker) findPreference(PREF_INT_WAKEUP_THRESHOLD);
                    mSecondPageSettings.intervalWakeup = pref.getValue() * 60 * 1000;
                }
            }

            // The redraw runs for every key, including keys that matched no branch above.
            showFirstPageSettings();
            showSecondPageSettings();
        } // onSharedPreferenceChanged
    } // SensorSettingsFragment
}

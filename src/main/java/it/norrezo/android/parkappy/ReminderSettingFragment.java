/*
 * Builds the preference screen for parking reminders from reminder_preferences and pushes each
 * change to ParkingUtils at once. The checkbox sets whether to notify when parking ends, and the
 * list sets the default reminder minutes. The list's starting choice comes from the value
 * ParkingUtils currently holds.
 */
package it.norrezo.android.parkappy;

import android.os.Bundle;
import android.util.Log;

import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import app.parking.util.ParkingUtils;

public class ReminderSettingFragment extends PreferenceFragmentCompat {

  protected static String TAG = ReminderSettingFragment.class.getSimpleName();

    @Override
    public void onCreate(Bundle savedInstanceState) {

      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.reminder_preferences);

      CheckBoxPreference checkBoxPreference = (CheckBoxPreference) findPreference("notify_when_parking_end");
      checkBoxPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
          ParkingUtils.instance.setNotifyWhenParkingEnd(requireContext(), (Boolean) o);
          // Returning true lets the checkbox store its new state as well.
          return true;
        }
      });


      ListPreference listPreference = (ListPreference) findPreference("default_notify_minutes");

      String[] minutesArray = getActivity().getResources().getStringArray(R.array.default_notify_minutes_values);

      Integer defaultValueIndex = 0;
      // Picks the list entry whose numeric value equals the stored default; for example, values
      // "5","10","15" with a stored 10 give index 1. With no match the first entry stays selected,
      // and with duplicates the last match wins. Every value must parse as an integer, or
      // Integer.valueOf throws.
      for (int i = 0 ; i < minutesArray.length ; i ++) {
        if (Integer.valueOf(minutesArray[i]).intValue() == ParkingUtils.instance.getDefaultNotifyMinutes(requireContext())) {
          defaultValueIndex = (Integer) i;
        }
      }
      Log.d(TAG, "default value Index is " + defaultValueIndex);
      listPreference.setValueIndex(defaultValueIndex);
      listPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object o) {
          ParkingUtils.instance.loadDefaultNotifyMinutes(requireContext(), Integer.valueOf((String) o));
          return true;
        }
      });
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
}

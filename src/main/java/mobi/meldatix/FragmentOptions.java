/*
 * Settings screen that loads the options preferences, keeps each summary showing its stored value,
 * and tells one outside listener when a stored option changes. onCreatePreferences inflates the
 * screen, looks up the language, distance, object-type and two view-switch preferences, fills the
 * language default and installs change filters. After that, onSharedPreferenceChanged handles
 * every write, but only while the fragment is resumed: onResume registers it and onPause
 * unregisters it. The grid and list switches are kept opposite to each other. The listener is
 * supplied through setOptionsChangeListener and is called only for changes that carry a non-null
 * key.
 */
package mobi.meldatix;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v14.preference.MultiSelectListPreference;
import android.support.v14.preference.SwitchPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.SeekBarPreference;

import java.util.Locale;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class FragmentOptions extends PreferenceFragmentCompat implements SharedPreferences.OnSharedPreferenceChangeListener {
    private MultiSelectListPreference wiki_object_types;
    private SeekBarPreference seekBar;
    private SwitchPreference viewGrid;
    private SwitchPreference viewList;
    private EditTextPreference language;


    private OptionsChangedListener optionsChangeListener;
    private SharedPreferences sharedPreferences;

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.options, rootKey);

        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // This runs before the lookups below, so the switch and list fields are still unset at
        // this point.
        onSharedPreferenceChanged(sharedPreferences, rootKey);

        language = (EditTextPreference)findPreference("options_language");
        seekBar = (SeekBarPreference) findPreference("options_distance");
        wiki_object_types = (MultiSelectListPreference)findPreference("options_wiki_object_types");

        viewGrid = (SwitchPreference)findPreference("options_view_grid");
        viewList = (SwitchPreference)findPreference("options_view_list");

        setDefaults();

        // The filter raises 0 to 1, so a distance of zero is never stored. It stores the value
        // itself through setValue and returns false, so the framework skips its own write.
        // Example: dragging to 0 stores 1, and dragging to 7 stores 7.
        seekBar.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                int progress = (int) newValue;

                progress = progress == 0 ? ++progress : progress;
                seekBar.setValue(progress);

                return false;
            }
        });

        // The object-type summary is filled here at start-up, because the change handler only runs
        // on later writes.
        updateMultiSelectListSummary("options_wiki_object_types");
    }

    /**
     * When nothing is stored yet, the language text takes the device locale's language code;
     * either way the summary mirrors the text. The filter applies each new value through setText
     * and returns false. setText persists the value, and that write then reaches
     * onSharedPreferenceChanged.
     */
    public void setDefaults() {
        if (language.getText() == null) {
            String value = Locale.getDefault().getLanguage();
            language.setText(value);
            language.setSummary(value);
        } else {
            language.setText(language.getText());
            language.setSummary(language.getText());
        }

        language.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                String value = String.valueOf(newValue);
                language.setSummary(value);
                language.setText(value);
                return false;
            }
        });

        System.err.println("m3x options lang: " + language.getText());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // The key may not match any preference on this screen, and a null result passes every
        // instanceof test. The two switch keys are the only ones matched by name.
        Preference pref = findPreference(key);
        System.err.println("m3x onSharedPreferenceChanged key: " + key);

        // A multi-select entry gets its summary rebuilt. A text entry gets both its text and its
        // summary reloaded from storage, with "" when the key is missing.
        if (pref instanceof MultiSelectListPreference) {
            updateMultiSelectListSummary(key);
        } else if (pref instanceof EditTextPreference) {
            ((EditTextPreference) pref).setText(sharedPreferences.getString(key,""));
            pref.setSummary(sharedPreferences.getString(key,""));
        } else if ("options_view_grid".equals(key)) {
            viewList.setChecked(!viewGrid.isChecked());
        } else if ("options_view_list".equals(key)) {
            viewGrid.setChecked(!viewList.isChecked());
        }
        // The direct call from onCreatePreferences has no key: nothing has changed yet.
        if (key != null && optionsChangeListener != null) optionsChangeListener.onOptionsChanged();
    }

    /**
     * Builds the summary as a comma-separated list of entry labels, ordered by each label's
     * position in the entry list rather than by stored value. Example: stored values at indexes 2
     * and 0 give "label0, label2". Values not in the list return -1 and are dropped. It always
     * writes the summary of wiki_object_types, whatever key is passed.
     */
    private void updateMultiSelectListSummary(String key) {
        Set<String> types = new TreeSet<>();
        // The empty TreeSet is the default when the key has never been stored, so the loop below
        // simply does nothing.
        types = sharedPreferences.getStringSet(key, types);

        SortedSet listEntryPosition = new TreeSet();
        int pos;
        for (String i : types) {
            pos = wiki_object_types.findIndexOfValue(i);
            if (pos >= 0) listEntryPosition.add(pos);
        }

        String tmp = "";

        for (Object o : listEntryPosition) {
            tmp+=wiki_object_types.getEntries()[(int)o]+", ";
        }

        // An empty or wholly unmatched set gets the fixed error text. Otherwise the trailing ", "
        // is cut off by dropping the last two characters.
        if (tmp.equals("")) wiki_object_types.setSummary("Uuu! Error!");
        else wiki_object_types.setSummary(tmp.substring(0, tmp.length()-2));
    }

    @Override
    public void onResume() {
        super.onResume();
        // onPause removes this same registration, so changes made while the screen is hidden are
        // not handled here.
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    public void setOptionsChangeListener(OptionsChangedListener optionsChangeListener) {
        this.optionsChangeListener = optionsChangeListener;
    }

    public interface OptionsChangedListener {
        void onOptionsChanged();
    }
}

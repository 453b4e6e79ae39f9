/*
 * Hosts an empty preference screen, since its final onCreatePreferences adds no preferences.
 */
package com.mivorio.dev794332.app951468;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}

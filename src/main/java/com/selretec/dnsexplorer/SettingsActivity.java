package com.selretec.dnsexplorer;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

/**
 * Shows the general preferences that DnsExplorerApp reads; MainActivity opens the fragment
 * directly, without a headers list.
 */
public class SettingsActivity extends PreferenceActivity {

  @Override
  protected boolean isValidFragment(String fragmentName) {
    return GeneralPreferenceFragment.class.getName().equals(fragmentName);
  }

  public static class GeneralPreferenceFragment extends PreferenceFragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      addPreferencesFromResource(R.xml.pref_general);
    }
  }
}

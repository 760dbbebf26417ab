/*
 * Robolectric test that follows the Settings menu item into SettingsActivity and changes two list
 * preferences in its fragment. It then checks that DnsExplorerApp and the next lookup see the new
 * values. The started intent is replayed into a built SettingsActivity, which shows the fragment
 * named in the intent's extra.
 */
package com.selretec.dnsexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

  @Test
  public void settingsShowTheGeneralPreferencesAndTheNextLookupUsesThem() throws Exception {
    Screen.useTestServer();
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

    shadowOf(main).clickMenuItem(R.id.action_settings);
    Intent intent = shadowOf(main).getNextStartedActivity();
    // The extra names GeneralPreferenceFragment, the one fragment that isValidFragment accepts.
    assertEquals(SettingsActivity.GeneralPreferenceFragment.class.getName(), intent.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT));
    SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    PreferenceFragment general = (PreferenceFragment)settings.getFragmentManager().getFragments().get(0);
    assertTrue(general instanceof SettingsActivity.GeneralPreferenceFragment);

    ListPreference verbosity = (ListPreference)general.findPreference("verbosity");
    // No setting written before this point touches verbosity, so medium is the preference's
    // default.
    assertEquals("medium", verbosity.getValue());
    verbosity.setValue("low");
    ((ListPreference)general.findPreference("query_type")).setValue("MX");
    // The flat string reads query type, server type, custom server, verbosity and icon timeout,
    // joined by colons; the 0 is useTestServer's timeout.
    assertEquals("MX:custom:127.0.0.1:low:0", ((DnsExplorerApp)main.getApplication()).getSettingsFlat());

    // LOW with MX gives the MX data alone, with no name, TTL or headings.
    assertEquals(List.of("10 mail.example.test."), Screen.lookupRows(main, "www.example.test"));
  }
}

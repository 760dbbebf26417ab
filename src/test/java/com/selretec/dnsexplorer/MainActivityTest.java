/*
 * Robolectric tests of how MainActivity starts. From the launcher intent it shows an empty query
 * and an idle screen. From a dns: VIEW link it fills in the query and looks it up at once. Each
 * test builds its own activity from the intent it checks.
 */
package com.selretec.dnsexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * The package manager of the Robolectric application, which answers from the app's manifest.
   */
  private final PackageManager mPackageManager = RuntimeEnvironment.getApplication().getPackageManager();

  @Before
  public void setUp() {
    Screen.useTestServer();
  }

  @Test
  public void launcherStartShowsTitleEmptyQueryAndLookupButton() {
    Intent launch = mPackageManager.getLaunchIntentForPackage("com.selretec.dnsexplorer");
    MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

    assertEquals(main.getString(R.string.app_name), ((Toolbar)main.findViewById(R.id.toolbar)).getTitle().toString());
    assertEquals("", ((EditText)main.findViewById(R.id.query)).getText().toString());
    assertEquals(main.getString(R.string.main_lookup), main.mLookupButton.getText().toString());
    assertEquals(View.GONE, main.mProgressStatus.getVisibility());
  }

  @Test
  public void dnsLinkLooksUpItsDomainAtOnce() throws Exception {
    Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("dns:www.example.test"));
    // Resolving the intent first shows the manifest routes dns: URIs to MainActivity, beyond the
    // activity merely handling such an intent.
    assertEquals(MainActivity.class.getName(), mPackageManager.resolveActivity(link, 0).activityInfo.name);

    MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
    // The part after "dns:" becomes the query.
    assertEquals("www.example.test", ((EditText)main.findViewById(R.id.query)).getText().toString());
    // The lookup starts without a click, so waiting for idle is enough before reading its rows.
    Screen.waitIdle(main);
    assertTrue(Screen.rows(main).contains("www.example.test.\t0\tIN\tA\t192.0.2.10"));
  }
}

package com.selretec.dnsexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class DomainLookupTest {

  private MainActivity mMain;

  @Before
  public void setUp() {
    Screen.useTestServer();
    mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test
  public void customServerListsRecordsOfEachType() throws Exception {
    // Right after the click, onPreExecute has run but the lookup has not finished, so the button
    // still reads Cancel.
    Screen.lookup(mMain, "www.example.test");
    assertEquals(mMain.getString(R.string.main_cancel), mMain.mLookupButton.getText().toString());
    assertEquals(View.VISIBLE, mMain.mProgressStatus.getVisibility());

    Screen.waitIdle(mMain);
    List<String> rows = Screen.rows(mMain);
    assertTrue(rows.toString(), rows.contains("www.example.test.\t0\tIN\tA\t192.0.2.10"));
    assertTrue(rows.toString(), rows.contains("www.example.test.\t0\tIN\tMX\t10 mail.example.test."));
    assertEquals(4, rows.size());
    assertEquals(View.GONE, mMain.mProgressStatus.getVisibility());
  }

  @Test
  public void verbosityLowListsDataAndHighAddsStatusServerAndSections() throws Exception {
    Screen.setting("query_type", "MX");
    Screen.setting("verbosity", "low");
    // LOW gives only the record data, with no headings or status rows.
    assertEquals(Collections.singletonList("10 mail.example.test."), Screen.lookupRows(mMain, "www.example.test"));

    Screen.setting("verbosity", "high");
    List<String> rows = Screen.lookupRows(mMain, "www.example.test");
    // At HIGH the first row carries the reply code and flags; qr and aa show an authoritative
    // reply.
    assertTrue(rows.get(0), rows.get(0).startsWith("Status: NOERROR, flags: qr aa"));
    // No Authority heading appears between Answer and Additional, because addSection leaves out
    // the titles of empty sections.
    assertEquals(Arrays.asList("Server: 127.0.0.1", "Answer", "www.example.test.\t0\tIN\tMX\t10 mail.example.test.",
        "Additional", "mail.example.test.\t0\tIN\tA\t192.0.2.25"), rows.subList(1, 6));

    // The verbosity setting still reads in a locale with its own case rules.
    Screen.setting("query_type", "A");
    // In Turkish, i upper-cases to a dotted capital, so default-locale case conversion of "high"
    // differs from the English one. The previous locale is restored in finally so later tests are
    // not affected.
    Locale locale = Locale.getDefault();
    Locale.setDefault(new Locale("tr", "TR"));
    try {
      assertTrue(Screen.lookupRows(mMain, "www.example.test").contains("www.example.test.\t0\tIN\tA\t192.0.2.10"));
    } finally {
      Locale.setDefault(locale);
    }
  }

  @Test
  public void defaultServerIsTheSystemResolver() throws Exception {
    // Any server type other than custom sends the query through dnsjava's system resolver, which
    // must answer for this name as well.
    Screen.setting("server_type", "default");
    Screen.setting("query_type", "A");
    assertEquals(Collections.singletonList("www.example.test.\t0\tIN\tA\t192.0.2.10"), Screen.lookupRows(mMain, "www.example.test"));
  }

  @Test
  public void failedLookupsEndInAnErrorRow() throws Exception {
    // Blank input stops at the hint row and sends no query.
    assertEquals(Collections.singletonList("Enter a domain to look up"), Screen.lookupRows(mMain, ""));
    assertEquals(Collections.singletonList("Error: NXDOMAIN for nope.test"), Screen.lookupRows(mMain, "nope.test"));
    assertEquals(Collections.singletonList("Invalid domain: bad..name"), Screen.lookupRows(mMain, "bad..name"));
    Screen.setting("query_type", "AAAA");
    // The name exists but has no AAAA record, so the reply is NOERROR with an empty answer.
    assertEquals(Collections.singletonList("No AAAA records for mail.example.test"), Screen.lookupRows(mMain, "mail.example.test"));
    Screen.setting("custom_server", "127.0.0.2");
    List<String> rows = Screen.lookupRows(mMain, "www.example.test");
    assertTrue(rows.toString(), rows.size() == 1 && rows.get(0).startsWith("Lookup failed: "));
  }

  @Test
  public void cancelReturnsTheScreenToIdle() throws Exception {
    Screen.lookup(mMain, "www.example.test");
    // A second click while the task runs cancels it; the button stays disabled until the task has
    // ended.
    mMain.mLookupButton.performClick();
    assertEquals(false, mMain.mLookupButton.isEnabled());

    Screen.waitIdle(mMain);
    assertEquals(mMain.getString(R.string.main_lookup), mMain.mLookupButton.getText().toString());
    assertEquals(View.GONE, mMain.mProgressStatus.getVisibility());
    // No rows, because onPostExecute never ran and the list was empty before this lookup.
    assertEquals(0, Screen.rows(mMain).size());
  }
}

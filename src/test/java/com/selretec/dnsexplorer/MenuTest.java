/*
 * Robolectric tests of the About, Copy and Clear menu items, and of how MainActivity restores its
 * query and rows when it is built again. setUp keeps the ActivityController so a test can take the
 * activity through pause, save and destroy, then build a new one, either fresh or from the saved
 * Bundle. The restore tests show that both paths reuse the old rows unless a setting has changed
 * since. After a change, the lookup runs again.
 */
package com.selretec.dnsexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {

  private ActivityController<MainActivity> mController;
  private MainActivity mMain;

  @Before
  public void setUp() throws Exception {
    Screen.useTestServer();
    mController = Robolectric.buildActivity(MainActivity.class).setup();
    mMain = mController.get();
  }

  /**
   * Reads the field of whichever activity mMain points to at the time.
   */
  private String query() {
    return ((EditText)mMain.findViewById(R.id.query)).getText().toString();
  }

  @Test
  public void aboutShowsNameVersionAndYears() {
    shadowOf(mMain).clickMenuItem(R.id.action_about);

    Dialog about = ShadowDialog.getLatestDialog();
    assertEquals("About DNS Explorer", shadowOf(about).getTitle().toString());
    String version = ((TextView)about.findViewById(R.id.about_version)).getText().toString();
    // Assumes the current year is later than the first year. In that first year itself,
    // getCopyright leaves out the range.
    assertEquals("Version 1.0 Copyright © 2017-" + Calendar.getInstance().get(Calendar.YEAR), version);
  }

  @Test
  public void copyPutsTheTextRowsOnTheClipboardAsPlainText() throws Exception {
    Screen.setting("verbosity", "high");
    Screen.setting("query_type", "A");
    Screen.setting("icon_timeout", "5");
    // HIGH verbosity with the icon fetch on, so the rows include headings and end with the image
    // row.
    List<String> rows = Screen.lookupWith(mMain, "localhost", Screen.iconServer());
    assertEquals("image 32x32", rows.get(rows.size() - 1));

    shadowOf(mMain).clickMenuItem(R.id.action_copy);
    ClipboardManager clipboard = (ClipboardManager)mMain.getSystemService(Context.CLIPBOARD_SERVICE);
    String clip = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    // The clip holds every text row except the final image row, each followed by a newline, as
    // plain text: headings arrive without their <b> markup.
    assertEquals(String.join("\n", rows.subList(0, rows.size() - 1)) + "\n", clip);
    assertTrue(clip, clip.contains("\nAnswer\n" + Screen.LOCALHOST_A + "\n"));
  }

  @Test
  public void clearEmptiesTheQueryAndTheList() throws Exception {
    Screen.lookup(mMain, "www.example.test");
    Screen.waitIdle(mMain);

    shadowOf(mMain).clickMenuItem(R.id.action_clear);
    assertEquals("", query());
    assertEquals(0, Screen.rows(mMain).size());
  }

  @Test
  public void freshStartRestoresFromHistoryAndRerunsWhenSettingsChanged() throws Exception {
    List<String> rows = Screen.lookupRows(mMain, "www.example.test");
    // The saved Bundle is not passed on, so the next build is a fresh start and must restore from
    // what the app itself keeps.
    mController.pause().saveInstanceState(new Bundle()).stop().destroy();

    mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertEquals("www.example.test", query());
    assertEquals(rows, Screen.rows(mMain));
    // The restored rows are shown without a new lookup, so the button is idle at once.
    assertEquals(mMain.getString(R.string.main_lookup), mMain.mLookupButton.getText().toString());

    // A changed query type makes the fresh start look the domain up again, now for TXT.
    Screen.setting("query_type", "TXT");
    mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
    Screen.waitIdle(mMain);
    // The TXT data keeps its quotes and its literal <, > and &, because DomainLookup escapes
    // record text.
    assertEquals(List.of("www.example.test.\t0\tIN\tTXT\t\"a <test> & zone\""), Screen.rows(mMain));
  }

  @Test
  public void recreationRestoresFromInstanceStateAndRerunsWhenSettingsChanged() throws Exception {
    List<String> rows = Screen.lookupRows(mMain, "www.example.test");
    Bundle state = new Bundle();
    // This time the state Bundle is kept and passed to the next build.
    mController.pause().saveInstanceState(state).stop().destroy();
    // Only the instance state holds the query now.
    ((DnsExplorerApp)mMain.getApplication()).saveQueryParameters("", "");
    ((DnsExplorerApp)mMain.getApplication()).saveResults(new ArrayList<>());

    // setup(state) hands the Bundle to the activity as its saved instance state.
    mMain = Robolectric.buildActivity(MainActivity.class).setup(state).get();
    assertEquals("www.example.test", query());
    assertEquals(rows, Screen.rows(mMain));
    assertEquals(mMain.getString(R.string.main_lookup), mMain.mLookupButton.getText().toString());

    Screen.setting("verbosity", "low");
    mMain = Robolectric.buildActivity(MainActivity.class).setup(state).get();
    Screen.waitIdle(mMain);
    assertEquals(4, Screen.rows(mMain).size());
    assertTrue(Screen.rows(mMain).contains("192.0.2.10"));
  }
}

package com.selretec.dnsexplorer;

import android.content.Intent;
import android.support.v7.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The start (README): runs the app in Robolectric as the launcher does, looks up the domain given
 * as -Ddomain and prints the screen. Not a test: surefire runs it only when named.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

  @Test
  public void run() throws Exception {
    String domain = System.getProperty("domain", "localhost");
    Screen.useTestServer();
    // Favicons are fetched through the system's resolver: only localhost stays on this machine.
    Screen.setting("icon_timeout", domain.equals("localhost") ? "5" : "0");
    Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.selretec.dnsexplorer");
    MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    List<String> rows = Screen.lookupWith(main, domain, Screen.iconServer());
    System.out.println(((Toolbar)main.findViewById(R.id.toolbar)).getTitle());
    for(String row: rows) {
      System.out.println(row);
    }
  }
}

package com.selretec.dnsexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Favicons of localhost, the one name that the system resolves on this machine, from a web server
 * on port 80.
 */
@RunWith(RobolectricTestRunner.class)
public class FaviconTest {

  private MainActivity mMain;

  @Before
  public void setUp() {
    Screen.useTestServer();
    Screen.setting("query_type", "A");
    Screen.setting("icon_timeout", "5");
    mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  @Test
  public void icoBehindARedirectGivesItsLargestImage() throws Exception {
    // Of the 16 and 32 pixel images in the file, only the 32x32 one is shown, so the largest is
    // chosen.
    assertEquals(List.of(Screen.LOCALHOST_A, "image 32x32"), Screen.lookupWith(mMain, "localhost", Screen.iconServer()));

    Bitmap icon = Screen.lastBitmap(mMain);
    // The unsigned shift leaves only the alpha byte, which must be 0.
    assertEquals(0, icon.getPixel(0, 0) >>> 24); // transparent by the AND mask, top left
    assertEquals(0xff0000ff, icon.getPixel(2, 20));
    assertEquals(0xff00ff00, icon.getPixel(3, 20));
    assertEquals(0xff00ff00, icon.getPixel(9, 0));
  }

  @Test
  public void pngFaviconGivesItsImageFromOneRequest() throws Exception {
    // A 2x2 PNG built in memory; pixel (1, 0) is the second value of the row-major array.
    Bitmap png = Bitmap.createBitmap(new int[] {0xffff8000, 0xff0080ff, 0xff000000, 0xffffffff}, 2, 2, Bitmap.Config.ARGB_8888);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    png.compress(Bitmap.CompressFormat.PNG, 100, bytes);
    AtomicInteger requests = new AtomicInteger();
    Screen.lookupWith(mMain, "localhost", Screen.webServer(exchange -> {
      requests.incrementAndGet();
      Screen.respond(exchange, 200, bytes.toByteArray());
    }));

    Bitmap icon = Screen.lastBitmap(mMain);
    assertNotNull(icon);
    assertEquals(0xff0080ff, icon.getPixel(1, 0));
    // A single request shows that a 200 reply to the first URL is used as it is, with no redirect
    // or retry.
    assertEquals(1, requests.get());
  }

  @Test
  public void missingOrBrokenIconGivesNoImageRow() throws Exception {
    HttpHandler notFound = exchange -> Screen.respond(exchange, 404, new byte[0]);
    // A 404 leaves only the record row.
    assertEquals(List.of(Screen.LOCALHOST_A), Screen.lookupWith(mMain, "localhost", Screen.webServer(notFound)));

    HttpHandler notAnIcon = exchange -> Screen.respond(exchange, 200, "<html>not an icon</html>".getBytes());
    // An HTML body does not decode as an image, so again only the record row is shown.
    assertEquals(List.of(Screen.LOCALHOST_A), Screen.lookupWith(mMain, "localhost", Screen.webServer(notAnIcon)));
    // The button is enabled again, so the task ended normally despite the failed decode.
    assertTrue(mMain.mLookupButton.isEnabled());
  }
}

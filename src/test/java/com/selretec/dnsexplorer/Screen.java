package com.selretec.dnsexplorer;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Drives MainActivity as a person does and reads what its screen shows, for the tests and the
 * start. Lookups go to the stubs' dnsmasq on 127.0.0.1, started by the build.
 */
class Screen {

  /** localhost's A record from the stubs' zone, as a MEDIUM row shows it. */
  static final String LOCALHOST_A = "localhost.\t\t0\tIN\tA\t127.0.0.1";

  static void setting(String key, String value) {
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString(key, value).commit();
  }

  /** The stubs' DNS server through the app's own settings, and no favicon fetch. */
  static void useTestServer() {
    setting("server_type", "custom");
    setting("custom_server", "127.0.0.1");
    setting("icon_timeout", "0");
  }

  static void lookup(MainActivity main, String domain) {
    ((EditText)main.findViewById(R.id.query)).setText(domain);
    main.mLookupButton.performClick();
  }

  /** A lookup to its end; returns the rows. */
  static List<String> lookupRows(MainActivity main, String domain) throws InterruptedException {
    lookup(main, domain);
    waitIdle(main);
    return rows(main);
  }

  /**
   * A lookup while a web server runs; the server is stopped after. Returns the rows. The fetch
   * leaves the system's host name and certificate checks in place.
   */
  static List<String> lookupWith(MainActivity main, String domain, HttpServer web) throws InterruptedException {
    try {
      List<String> rows = lookupRows(main, domain);
      assertNotEquals(Fetch.class, HttpsURLConnection.getDefaultHostnameVerifier().getClass().getEnclosingClass());
      return rows;
    } finally {
      web.stop(0);
    }
  }

  /** Runs the main looper until the lookup button is back to Lookup and enabled. */
  static void waitIdle(MainActivity main) throws InterruptedException {
    long deadline = System.currentTimeMillis() + 30000;
    String lookup = main.getString(R.string.main_lookup);
    while(!main.mLookupButton.getText().toString().equals(lookup) || !main.mLookupButton.isEnabled()) {
      if(System.currentTimeMillis() > deadline) {
        throw new AssertionError("the lookup did not end");
      }
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
  }

  /** Each row as the list shows it: its text, or an image's size. */
  static List<String> rows(MainActivity main) {
    ListView list = main.findViewById(R.id.results);
    List<String> rows = new ArrayList<>();
    for(int i = 0; i < list.getAdapter().getCount(); i++) {
      View row = list.getAdapter().getView(i, null, list);
      if(row instanceof ImageView) {
        Bitmap bitmap = ((BitmapDrawable)((ImageView)row).getDrawable()).getBitmap();
        rows.add("image " + bitmap.getWidth() + "x" + bitmap.getHeight());
      } else {
        rows.add(((TextView)row).getText().toString());
      }
    }
    return rows;
  }

  static Bitmap lastBitmap(MainActivity main) {
    ListView list = main.findViewById(R.id.results);
    return ((ResultEntry)list.getAdapter().getItem(list.getAdapter().getCount() - 1)).getBitmap();
  }

  /** A web server on localhost port 80; stop it after. */
  static HttpServer webServer(HttpHandler handler) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
    server.createContext("/", handler);
    server.start();
    return server;
  }

  static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
    exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    try(OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  /** stubs/favicon.ico, a 16 and a 32 pixel image, behind a redirect from /favicon.ico. */
  static HttpServer iconServer() throws IOException {
    byte[] icon = Files.readAllBytes(Paths.get("stubs/favicon.ico"));
    return webServer(exchange -> {
      if(exchange.getRequestURI().getPath().equals("/favicon.ico")) {
        exchange.getResponseHeaders().set("Location", "http://localhost/icons/site.ico");
        respond(exchange, 302, new byte[0]);
      } else {
        respond(exchange, 200, icon);
      }
    });
  }
}

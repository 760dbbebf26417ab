/*
 * Downloads a site's favicon and decodes it into a Bitmap. getIcon tries plain HTTP and then HTTPS
 * for /favicon.ico under one shared deadline, following redirects through Fetch with a shared set
 * of visited URLs. It reads the body either to its declared length or to end of stream, and stops
 * at the first body it reads. It then sniffs the first bytes: PNG, GIF and JPEG go to
 * BitmapFactory, and anything else goes to the ICO decoder, which picks the widest image.
 * getIconSafe wraps getIcon so that every failure becomes null.
 */
package com.selretec.dnsexplorer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import divstar.ico4a.codec.ico.ICODecoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class Favicon {

  private static void closeIs(InputStream is) {
    if(is == null) {return;}

    try {
      is.close();
    } catch(Exception ex) {
    }
  }

  /**
   * Loops because read can return fewer bytes than asked for; if the stream ends before headerLen
   * bytes arrive, this throws IOException. The stream is closed on every exit.
   */
  private static byte[] readIconWithSize(InputStream is, int headerLen, String debugUrl) throws IOException {
    byte[] result = new byte[headerLen];
    int offset = 0;
    try {
      while(offset < result.length) {
        int bytesRead = is.read(result, offset, result.length - offset);
        if(bytesRead < 0) {
          break;
        }
        offset += bytesRead;
      }
      if(offset < result.length) {
        closeIs(is);
        throw new IOException("could not completely read file " + debugUrl);
      }
    } finally {
      closeIs(is);
    }
    return result;
  }

  /**
   * Used when the length is unknown: copies 5 KB chunks until read returns -1, so the result is
   * whatever the server sent, possibly an empty array.
   */
  private static byte[] readIconSansSize(InputStream is, String debugUrl) throws IOException {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    try {
      byte[] buf = new byte[5 * 1024];
      while(true) {
        int bytesRead = is.read(buf, 0, buf.length);
        if(bytesRead < 0) {
          break;
        }
        baos.write(buf, 0, bytesRead);
      }
    } finally {
      closeIs(is);
    }
    return baos.toByteArray();
  }

  /**
   * Compares only bytes 1 to 3 against the signature above and ignores byte 0, so the array must
   * hold at least 4 bytes; getIcon guarantees 10.
   */
  private static boolean isPngMagic(byte[] result) {
    // 89 50 4e 47 0d 0a 1a 0a 00 00 00 0d 49 48 44 52 00 00
    return (result[1] == 0x50) && (result[2] == 0x4e) && (result[3] == 0x47);
  }

  private static boolean isGifMagic(byte[] result) {
    // 47 49 46 38 37 61 20 00 20 00 e3 0f 00 c0 c0 c0
    return (result[0] == 0x47) && (result[1] == 0x49) && (result[2] == 0x46);
  }

  private static String hex(byte b) {
    return String.format("%02x", b);
  }

  /**
   * Accepts the fourth byte only as e0 or e1, the two headers listed below; any other JPEG header
   * falls through to decodeIcon.
   */
  private static boolean isJpegMagic(byte[] result) {
    // file header
    // ff d8 ff e0 00 10

    // EXIF file header
    // ff d8 ff e1
    int f = unsigned(result[3]);
    return (unsigned(result[0]) == 0xff) && (unsigned(result[1]) == 0xd8) && (unsigned(result[2]) == 0xff) && ((f == 0xe0) || (f == 0xe1));
  }

  /**
   * Bytes are signed in Java, so 0xff would compare as -1 without this mask.
   */
  private static int unsigned(byte b) {
    return b & 0x000000ff;
  }

  /**
   * Handles PNG, GIF and JPEG alike; BitmapFactory returns null when the bytes cannot be decoded.
   */
  private static Bitmap decodePng(byte[] result) {
    return BitmapFactory.decodeByteArray(result, 0, result.length);
  }

  /**
   * An ICO file can hold several sizes; the strict greater-than keeps the first of equally wide
   * images, so widths 16, 32, 32 pick the first 32.
   */
  private static Bitmap decodeIcon(byte[] result) {
    ByteArrayInputStream is = new ByteArrayInputStream(result);
    List<Bitmap> imgs;
    try {
      imgs = ICODecoder.read(is);
      Log.i(MainActivity.LOG_TAG, "Favicon: Decoded " + imgs.size() + " images from icon file");
    } catch(IOException ex) {
      Log.i(MainActivity.LOG_TAG, "Favicon: Could not decode image");
      return null;
    }
    if(imgs == null) return null;
    if(imgs.isEmpty()) return null;
    Bitmap best = imgs.get(0);
    for(Bitmap b: imgs) {
      if(b.getWidth() > best.getWidth()) {
        best = b;
      }
    }
    return best;
  }

  private static String shortenUrlForStatus(String url) {
    final String colon = ":";
    int colonI = url.indexOf(colon);
    if(colonI < 0) {
      return url;
    }
    return url.substring(0, colonI);
  }

  /**
   * stopTime is shared by both attempts and by every redirect within them, so the first URL can
   * use up the whole budget.
   */
  public static Bitmap getIcon(String host, int timeoutSeconds, Fetch.Callback cb) throws Exception {
    long startTime = System.currentTimeMillis();
    long stopTime = startTime + (timeoutSeconds * 1000);

    // TODO: Parse html and download prettiest icon from there

    ArrayList<String> urlTryList = new ArrayList<>();
    urlTryList.add("http://" + host + "/favicon.ico");
    urlTryList.add("https://" + host + "/favicon.ico");

    // Because the set is shared, if HTTP redirects to the HTTPS URL, the second attempt is skipped
    // as already seen.
    HashSet<String> doneUrls = new HashSet<>();

    byte[] result = null;

    for(String tryUrl: urlTryList) {
      long remaining = Fetch.remainingMillisecondsStatic(stopTime);
      // Running out of time before an attempt throws instead of returning null; getIconSafe turns
      // that into null.
      if(remaining <= 0) {
        long elapsedMs = Fetch.durationMillisecondsStatic(startTime);
        //TODO: localize
        String errStr = "Timed out (in place 1) after " + elapsedMs + " ms";
        Log.i(MainActivity.LOG_TAG, "Favicon: timed out (in place 1) after " + elapsedMs + " ms");
        throw new Exception(errStr);
      }
      Log.i(MainActivity.LOG_TAG, "Favicon: Fetching " + tryUrl + " with timeout " + (remaining) + " ms");
      // TODO: Use icon localized string
      cb.publishFetchProgress("Icon: " + shortenUrlForStatus(tryUrl));
      Fetch f = new Fetch(doneUrls, cb);
      boolean fetchSuccess = false;
      try {
        f.setUrl(tryUrl);
        f.setStopTime(stopTime);
        fetchSuccess = f.fetchFollow();
        // A failed fetch (no connection, a code outside 200 and 300, too many redirects, cancel or
        // timeout) moves on to the next URL; the finally block still disconnects.
        if(!fetchSuccess) {
          continue;
        }
        String typeStr = f.getContentType();
        Log.i(MainActivity.LOG_TAG, "Favicon: type=" + typeStr);
        int headerLen = f.getContentLength();
        Log.i(MainActivity.LOG_TAG, "Favicon: icon headerLen=" + headerLen);
        InputStream is = f.openStream();
        // HttpURLConnection reports -1 when the length is unknown, so both -1 and 0 are read to
        // end of stream.
        if(headerLen > 0) {
          result = readIconWithSize(is, headerLen, "favicon.ico");
        } else {
          result = readIconSansSize(is, "favicon.ico");
        }
        // disconnect clears the connection, so the second call in finally then does nothing.
        f.disconnect();
        // Both read helpers either return an array or throw, so reaching this point means a body
        // was read.
        if(result != null) {
          break;
        }
      } catch(Exception ex) {
        Log.i(MainActivity.LOG_TAG, "Favicon: Could not read icon.  " + ex.toString());
        continue;
      } finally {
        f.disconnect();
      }
    }
    long elapsedMs = Fetch.durationMillisecondsStatic(startTime);
    Log.i(MainActivity.LOG_TAG, "Favicon: Took " + elapsedMs + " ms");
    if(result == null) {
      Log.i(MainActivity.LOG_TAG, "Favicon: Finished download, failed (Could not connect, bad response code, could not read bytes, user cancelled, timeout, ...)");
      return null;
    }
    Log.i(MainActivity.LOG_TAG, "Favicon: Finished download, we have something");
    Log.i(MainActivity.LOG_TAG, "Favicon: icon iconBytes.length=" + result.length);
    // Rejecting fewer than 10 bytes also guarantees that the magic checks below can read index 3.
    if(result.length < 10) {
      Log.i(MainActivity.LOG_TAG, "Favicon: iconBytes is too small to be valid");
      return null;
    }
    // Anything unrecognised is assumed to be a Windows icon; if that decoder fails, the result is
    // null.
    if(!isPngMagic(result) && !isGifMagic(result) && !isJpegMagic(result)) {
      Log.i(MainActivity.LOG_TAG, "Favicon: Not known non-Windows ico image");
      return decodeIcon(result);

    } else {
      Log.i(MainActivity.LOG_TAG, "Favicon: Its known non-Windows ico image");
      return decodePng(result);
    }
  }

  /**
   * Swallows every exception from getIcon, so callers only need to check for null.
   */
  public static Bitmap getIconSafe(String host, int timeoutSeconds, Fetch.Callback cb) {
    Bitmap result = null;
    try {
      result = getIcon(host, timeoutSeconds, cb);
    } catch(Exception ex) {
      Log.i(MainActivity.LOG_TAG, "Favicon: Could not get icon.  " + ex.toString());
      // Quietly ignore
    }
    return result;
  }
}

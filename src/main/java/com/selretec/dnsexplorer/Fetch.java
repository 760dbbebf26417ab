/*
 * Performs HTTP GET requests under a deadline and follows up to ten redirects by hand. A caller
 * creates a Fetch with a visited-URL set and a callback, calls setUrl and setStopTime, and then
 * calls fetchFollow. The getters and openStream read the connection that fetchFollow leaves open,
 * so they only make sense after it returns true, and disconnect should follow. Every Fetch given
 * the same set requests each URL at most once, which also ends redirect loops. The callback is
 * only polled for cancellation here; publishing progress is left to callers.
 */
package com.selretec.dnsexplorer;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashSet;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class Fetch {

  private String mStrUrl;
  private URL mUrl;
  private HttpURLConnection mConnection;
  private int mResponse;
  private long mStopTime;
  private Callback mCallback;
  private HashSet<String> mDoneUrls;

  Fetch(HashSet<String> doneUrls, Callback callback) {
    mDoneUrls = doneUrls;
    mCallback = callback;
    mStrUrl = "";
    mUrl = null;
    mConnection = null;
    mResponse = -1;
    // Integer.MAX_VALUE milliseconds since the epoch lies long in the past, so until setStopTime
    // is called the remaining time is negative and fetchFollow returns false at once.
    mStopTime = Integer.MAX_VALUE;
  }

  /**
   * A malformed URL is only logged: mStrUrl is still updated, while mUrl keeps its previous value,
   * which is null for a new Fetch.
   */
  void setUrl(String strUrl) {
    Log.i(MainActivity.LOG_TAG, "Fetch: Set url to " + strUrl);
    mStrUrl = strUrl;
    try {
      mUrl = new URL(mStrUrl);
    } catch(MalformedURLException ex) {
      Log.i(MainActivity.LOG_TAG, "Fetch: bad url. " + ex.getMessage());
    }
  }

  void setStopTime(long milliseconds) {
    mStopTime = milliseconds;
  }

  private static boolean gIsCertDisabled = false;
  private static void disableSSLCertificateChecking() {
    if(gIsCertDisabled) {
      return;
    }
    gIsCertDisabled = true;
    // Create a trust manager that does not validate certificate chains
    TrustManager[] trustAllCerts = new TrustManager[] {new X509TrustManager() {
      public java.security.cert.X509Certificate[] getAcceptedIssuers() {
        return null;
      }
      public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
      }
      public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
      }
    }
    };
    // Install the all-trusting trust manager
    try {
      HostnameVerifier allHostsValid = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
          return true;
        }
      };

      HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
      SSLContext sc = SSLContext.getInstance("TLS");
      sc.init(null, trustAllCerts, new SecureRandom());
      HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
    } catch(KeyManagementException|NoSuchAlgorithmException ex) {
    }
  }

  /**
   * Splits the remaining time evenly between the connect and read timeouts, so 5000 ms gives 2500
   * to each.
   */
  private static HttpURLConnection makeUrlConnection(URL url, int timeoutMillis) throws ProtocolException, IOException {
    HttpURLConnection result = (HttpURLConnection)url.openConnection();
    result.setRequestMethod("GET");
    int timeout = timeoutMillis / 2;
    result.setReadTimeout(timeout);
    result.setConnectTimeout(timeout);
    result.connect();
    return result;
  }

  public static long durationMillisecondsStatic(long startTime) {
    long now = System.currentTimeMillis();
    return (now - startTime);
  }

  /**
   * Positive while the deadline is ahead and zero or negative once it has passed; callers treat a
   * value of zero or less as timed out.
   */
  public static long remainingMillisecondsStatic(long stopTime) {
    long now = System.currentTimeMillis();
    return (stopTime - now);
  }

  private long remainingMilliseconds() {
    return remainingMillisecondsStatic(mStopTime);
  }

  /**
   * Marks the URL as seen before checking the deadline or connecting, so a URL that failed or
   * timed out is never tried again with the same set. Returns true for any response code received,
   * errors included, and leaves it to the caller to judge the code.
   */
  private boolean fetchOnce() {
    boolean result = false;
    if(mDoneUrls.contains(mStrUrl)) {
      Log.i(MainActivity.LOG_TAG, "fetchOnce: We have seen " + mStrUrl + " before, skipping");
      return false;
    } else {
      mDoneUrls.add(mStrUrl);
    }
    long remaining = remainingMilliseconds();
    if(remaining <= 0) {
      Log.i(MainActivity.LOG_TAG, "fetchOnce: Timed out");
      return false;
    }
    Log.i(MainActivity.LOG_TAG, "fetchOnce: Getting " + mStrUrl + " with timeout " + remaining + " ms");
    try {
      mConnection = makeUrlConnection(mUrl, (int)remaining);
      mResponse = mConnection.getResponseCode();
      Log.i(MainActivity.LOG_TAG, "fetchOnce: Response code=" + mResponse);
      result = true;
    } catch(IOException ex) {
      Log.i(MainActivity.LOG_TAG, "fetchOnce: Could not connect. " + ex.getMessage());
    }
    Log.i(MainActivity.LOG_TAG, "FetchOnce: result=" + result);
    return result;
  }

  /**
   * Each pass checks the deadline and cancellation, fetches, and succeeds on any 2xx code; a 3xx
   * with a Location points setUrl at the new address and repeats. Any other code, a missing
   * Location or an already seen URL returns false. For example, HTTP answering 301 to HTTPS, which
   * then answers 200, uses two of the ten passes.
   */
  public boolean fetchFollow() {
    final int MAX_FETCHES = 10;
    for(int i = 0; i < MAX_FETCHES; ++i) {
      if(remainingMilliseconds() <= 0) {
        Log.i(MainActivity.LOG_TAG, "fetchFollow: user cancelled");
        return false;
      }
      if(mCallback.isFetchCancelled()) {
        Log.i(MainActivity.LOG_TAG, "fetchFollow: user cancelled");
        return false;
      }
      if(!fetchOnce()) {
        return false;
      }
      if(getResponseRange() == 200) {
        Log.i(MainActivity.LOG_TAG, "fetchFollow: response in 200's, success");
        return true;
      }
      if(getResponseRange() != 300) {
        Log.i(MainActivity.LOG_TAG, "fetchFollow: response code isn't in 300's, giving up");
        return false;
      }
      String location = mConnection.getHeaderField("Location");
      if(Util.isSpace(location)) {
        Log.i(MainActivity.LOG_TAG, "fetchFollow: Redirect " + mResponse + " but no Location to visit, giving up");

        return false;
      }
      Log.i(MainActivity.LOG_TAG, "fetchFollow: Redirecting to " + location);
      // Releases the old connection before the next fetchOnce replaces mConnection.
      disconnect();
      setUrl(location);
    }
    Log.i(MainActivity.LOG_TAG, "fetchFollow: Too many redirects, giving up");
    return false;
  }

  /**
   * Clearing the field makes repeated calls do nothing.
   */
  void disconnect() {
    if(mConnection != null) {
      mConnection.disconnect();
      mConnection = null;
    }
  }

  public int getResponseCode() {
    return mResponse;
  }

  /**
   * Integer division truncates, so 301 gives 300 and 204 gives 200; the initial -1 gives 0, which
   * matches neither range.
   */
  public int getResponseRange() {
    return (mResponse / 100) * 100;
  }

  public String getContentType() {
    return mConnection.getContentType();
  }

  public int getContentLength() {
    return mConnection.getContentLength();
  }

  public InputStream openStream() throws IOException {
    return mConnection.getInputStream();
  }

  /**
   * isFetchCancelled is polled before each request in fetchFollow; publishFetchProgress is not
   * called in this class.
   */
  public interface Callback {
    void publishFetchProgress(String progressText);
    boolean isFetchCancelled();
  }
}

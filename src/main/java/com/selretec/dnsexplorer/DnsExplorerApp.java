/*
 * Holds app-wide state: user settings read from the default shared preferences, the last query
 * domain and a flattened settings string kept in a private "history" preferences file, and result
 * lines saved to or reloaded from a text file in the app's files directory. onCreate must run the
 * three init methods before any getter is used, because each getter reads a field that one of them
 * sets. Reloaded lines are parsed back into entries by DomainLookup.addLine.
 */
package com.selretec.dnsexplorer;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

public class DnsExplorerApp extends Application {

  private static final String FILE_HISTORY = "history";
  private static final String K_QUERY_DOMAIN = "query_domain";
  private static final String K_SETTINGS_FLAT = "settings_flat";

  private SharedPreferences mPreferences;
  private SharedPreferences mSettingsHistory;
  private String mResultsFile;

  @Override
  public void onCreate(){
    super.onCreate();
    Log.i(MainActivity.LOG_TAG, "App created");
    initPreferences();
    initHistory();
    initSavedResults();
  }

  public String getAppName() {
    Resources resource = getResources();
    return resource.getString(R.string.app_name);
  }

  private void initPreferences() {
    mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
  }

  public String getQueryType() {
    return mPreferences.getString("query_type", "ANY");
  }

  public String getServerType() {
    return mPreferences.getString("server_type", "default");
  }

  public String getCustomServer() {
    return mPreferences.getString("custom_server", "");
  }

  /**
   * Accepts low, medium or high in any letter case; any other text makes valueOf throw
   * IllegalArgumentException.
   */
  public Verbosity verbosityStringToEnum(String verbosity) {
    return Verbosity.valueOf(verbosity.toUpperCase(Locale.ROOT));
  }

  public String verbosityEnumToString(Verbosity verbosity) {
    return verbosity.toString().toLowerCase(Locale.ROOT);
  }

  public String getVerbosityStr() {
    return mPreferences.getString("verbosity", "medium");
  }

  public Verbosity getVerbosity() {
    return verbosityStringToEnum(getVerbosityStr());
  }

  /**
   * Joins five settings with colons, so the defaults give "ANY:default::medium:5", where the empty
   * custom server leaves two colons side by side.
   */
  public String getSettingsFlat() {
    return getQueryType() + ":" + getServerType() + ":" + getCustomServer() + ":" + getVerbosityStr() + ":" + getIconTimeoutStr();
  }

  public String getIconTimeoutStr() {
    return mPreferences.getString("icon_timeout", "5");
  }
  public int getIconTimeout() {
    return Util.stringToInt(getIconTimeoutStr());
  }

  private void initHistory() {
    mSettingsHistory = getSharedPreferences(FILE_HISTORY, MODE_PRIVATE);
  }

  public String getHistoryQueryDomain() {
    return mSettingsHistory.getString(K_QUERY_DOMAIN, "");
  }

  public String getHistorySettingsFlat() {
    return mSettingsHistory.getString(K_SETTINGS_FLAT, "");
  }

  public void saveQueryParameters(String queryDomain, String settingsFlat) {
    SharedPreferences.Editor editor = mSettingsHistory.edit();
    editor.putString(K_QUERY_DOMAIN, queryDomain);
    editor.putString(K_SETTINGS_FLAT, settingsFlat);
    // commit writes synchronously and returns whether it succeeded, but that result is ignored
    // here.
    editor.commit();
  }

  private void initSavedResults() {
    mResultsFile = getFilesDir() + "/results.txt";
  }

  private static String resultsToFileContents(ArrayList<ResultEntry> resultEntries) {
    StringBuilder s = new StringBuilder();
    for(ResultEntry result: resultEntries) {
      s.append(result.getLine()); s.append("\n");
    }
    return s.toString();
  }

  /**
   * FileWriter is opened without append, so each call replaces the file and only the latest set of
   * results is kept; any exception makes the method return false.
   */
  public boolean saveResults(ArrayList<ResultEntry> resultEntries) {
    try {
      FileWriter f = new FileWriter(mResultsFile);
      for(ResultEntry result: resultEntries) {
        f.write(result.getLine()); f.write("\n");
      }
      f.close();
    } catch(Exception ex) {
      return false;
    }
    return true;
  }

  /**
   * A missing or unreadable file gives an empty list, and a failure partway through keeps the
   * entries already added, because the exception is swallowed after the loop.
   */
  public ArrayList<ResultEntry> getHistoryResults() {
    ArrayList<ResultEntry> resultEntries = new ArrayList<>();
    try {
      FileInputStream f = new FileInputStream(mResultsFile);
      InputStreamReader inputStreamReader = new InputStreamReader(f);
      BufferedReader reader = new BufferedReader(inputStreamReader);
      String line;
      while((line = reader.readLine()) != null) {
        DomainLookup.addLine(resultEntries, line);
      }
      reader.close();
    } catch(Exception ex) {
    }
    return resultEntries;
  }

  /**
   * The lowercase names of these constants are the stored preference values that the two
   * conversion methods above map to and from.
   */
  public enum Verbosity {
    LOW, MEDIUM, HIGH
  }
}

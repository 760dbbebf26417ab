/*
 * Runs one DNS query on a background thread with dnsjava and turns the reply into HTML-escaped
 * text rows. When records were found, it also fetches the site's favicon and adds it as a final
 * image row. onPreExecute switches the button to Cancel. doInBackground fills a fresh list, so the
 * shared mResults is only changed on the UI thread, in onPostExecute. The task is also Fetch's
 * callback, which lets the favicon fetch report progress and see a cancel.
 */
package com.selretec.dnsexplorer;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import org.xbill.DNS.DClass;
import org.xbill.DNS.Header;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;
import org.xbill.DNS.config.AndroidResolverConfigProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Looks up one domain in the background with the app's settings, then replaces the shared result
 * rows with its records and the site's favicon. While it runs the lookup button reads Cancel.
 */
public class DomainLookup extends AsyncTask<String, String, ArrayList<ResultEntry>> implements Fetch.Callback {

  private MainActivity mMain;
  private ListView mLvResults;
  private ArrayList<ResultEntry> mResults;
  private ResultsAdapter mAdapResults;
  private DnsExplorerApp mApp;

  /**
   * Only keeps references here; the query type, server and verbosity settings are read from the
   * application object when lookupRecords runs.
   */
  DomainLookup(MainActivity main, ListView lvResults, ArrayList<ResultEntry> results, ResultsAdapter adapResults) {
    mMain = main;
    mLvResults = lvResults;
    mResults = results;
    mAdapResults = adapResults;
    // The cast assumes the application object is a DnsExplorerApp; any other class throws
    // ClassCastException here.
    mApp = (DnsExplorerApp)main.getApplication();
    // On a device dnsjava finds the system's resolver through the context.
    AndroidResolverConfigProvider.setContext(main.getApplicationContext());
  }

  /**
   * Adds one text row; the line may hold HTML markup.
   */
  public static void addLine(ArrayList<ResultEntry> resultEntries, String line) {
    resultEntries.add(new ResultEntry(line));
  }

  private static void addText(ArrayList<ResultEntry> resultEntries, String text) {
    // Escapes &, < and > so record text such as the TXT data "a <test> & zone" shows literally
    // instead of being read as markup.
    addLine(resultEntries, TextUtils.htmlEncode(text));
  }

  /**
   * A null title or an empty list adds no heading, and an empty list adds no rows at all. dataOnly
   * gives just the record data, e.g. "10 mail.example.test." for an MX record, instead of the full
   * name, TTL, class and type line.
   */
  private static void addSection(ArrayList<ResultEntry> resultEntries, String title, List<Record> records, boolean dataOnly) {
    if(title != null && !records.isEmpty()) {
      addLine(resultEntries, "<b>" + title + "</b>");
    }
    for(Record record: records) {
      addText(resultEntries, dataOnly ? record.rdataToString() : record.toString());
    }
  }

  /**
   * Adds the records, or a row that says what failed; returns whether there were records.
   */
  private boolean lookupRecords(String domain, ArrayList<ResultEntry> res) {
    DnsExplorerApp.Verbosity verbosity = mApp.getVerbosity();
    boolean high = verbosity == DnsExplorerApp.Verbosity.HIGH;
    String queryType = mApp.getQueryType();
    try {
      Name name = Name.fromString(domain, Name.root);
      // Any server type other than "custom" uses dnsjava's default resolver, which on a device
      // takes the system's configuration through the context set in the constructor.
      SimpleResolver resolver = mApp.getServerType().equals("custom") ? new SimpleResolver(mApp.getCustomServer()) : new SimpleResolver();
      // Asks one question of the configured type in class IN. send blocks this background thread
      // until a reply comes; a timeout or socket error ends in the generic catch.
      Message response = resolver.send(Message.newQuery(Record.newRecord(name, Type.value(queryType), DClass.IN)));
      Header header = response.getHeader();
      if(high) {
        addText(res, "Status: " + Rcode.string(header.getRcode()) + ", flags: " + header.printFlags());
        addText(res, "Server: " + resolver.getAddress().getAddress().getHostAddress());
      }
      // Any code other than NOERROR, such as NXDOMAIN, ends the lookup with one error row, after
      // the status and server rows at HIGH.
      if(header.getRcode() != Rcode.NOERROR) {
        addText(res, "Error: " + Rcode.string(header.getRcode()) + " for " + domain);
        return false;
      }
      List<Record> answers = response.getSection(Section.ANSWER);
      // NOERROR with an empty answer is the no-data case, e.g. an AAAA query for a name that has
      // only an A record.
      if(answers.isEmpty()) {
        addText(res, "No " + queryType + " records for " + domain);
        return false;
      }
      // LOW shows record data only. MEDIUM shows full record lines without headings. HIGH shows
      // full lines under Answer, then Authority and Additional, leaving out the headings of empty
      // sections.
      addSection(res, high ? "Answer" : null, answers, verbosity == DnsExplorerApp.Verbosity.LOW);
      if(high) {
        addSection(res, "Authority", response.getSection(Section.AUTHORITY), false);
        addSection(res, "Additional", response.getSection(Section.ADDITIONAL), false);
      }
      return true;
    } catch(TextParseException ex) {
      addText(res, "Invalid domain: " + domain);
    } catch(Exception ex) {
      // Any other failure, such as a timeout or an unreachable server, becomes a single row with
      // the exception's text.
      addText(res, "Lookup failed: " + ex);
    }
    // Reached only after one of the catches has added its row.
    return false;
  }

  /**
   * Runs on the UI thread before doInBackground starts.
   */
  @Override
  protected void onPreExecute() {
    mMain.mLookupButton.setText(R.string.main_cancel);
    mMain.mProgressText.setText("");
    mMain.mProgressStatus.setVisibility(View.VISIBLE);
  }

  /**
   * Only the first argument is used; execute with no arguments would throw
   * ArrayIndexOutOfBoundsException here.
   */
  @Override
  protected ArrayList<ResultEntry> doInBackground(String... domains) {
    String domain = domains[0];
    ArrayList<ResultEntry> res = new ArrayList<>();
    // Blank or whitespace-only input gives one hint row and no network call.
    if(Util.isSpace(domain)) {
      addText(res, "Enter a domain to look up");
      return res;
    }
    // Delivered through publishProgress to onProgressUpdate on the UI thread.
    publishFetchProgress("DNS: " + domain);
    // The favicon is fetched only after records were found, so error rows are never followed by an
    // image.
    if(!lookupRecords(domain, res)) {
      return res;
    }
    // Passes this task as the callback so the fetch can report progress and check for a cancel; a
    // null result adds no row.
    Bitmap icon = Favicon.getIconSafe(domain, mApp.getIconTimeout(), this);
    if(icon != null) {
      ResultEntry entry = new ResultEntry(icon);
      entry.putBlankLine();
      res.add(entry);
    }
    return res;
  }

  @Override
  protected void onProgressUpdate(String... progress) {
    mMain.mProgressText.setText(progress[0]);
  }

  /**
   * Replaces the rows rather than appending, so the list shared with the adapter holds only the
   * latest lookup, and scrolls back to its first row.
   */
  @Override
  protected void onPostExecute(ArrayList<ResultEntry> res) {
    mResults.clear();
    mResults.addAll(res);
    mAdapResults.notifyDataSetChanged();
    mLvResults.setSelection(0);
    showIdle();
  }

  /**
   * A cancelled task never reaches onPostExecute, so the rows of the earlier lookup stay as they
   * were.
   */
  @Override
  protected void onCancelled(ArrayList<ResultEntry> res) {
    showIdle();
  }

  private void showIdle() {
    mMain.mLookupButton.setText(R.string.main_lookup);
    // The button can be disabled while a cancel is pending, as DomainLookupTest checks, so going
    // idle enables it again.
    mMain.mLookupButton.setEnabled(true);
    mMain.mProgressStatus.setVisibility(View.GONE);
  }

  @Override
  public void publishFetchProgress(String progressText) {
    publishProgress(progressText);
  }

  /**
   * Lets Fetch stop its work once Cancel was pressed.
   */
  @Override
  public boolean isFetchCancelled() {
    return isCancelled();
  }
}

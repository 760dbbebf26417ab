/*
 * Runs a DNS lookup screen where the trimmed domain from the edit box is handed to a new
 * DomainLookup, which fills the mResults list that ResultsAdapter shows in the ListView. The same
 * list object is shared by the activity, the adapter and each lookup, so it must be created before
 * anything is restored into it. At creation the domain comes from a launching URI if there is one,
 * otherwise from saved instance state or app history, and a restored query runs again if the
 * settings have changed. onSaveInstanceState writes the query, results and settings both to the
 * Bundle and to app history, and the menu clears, copies, opens settings or shows About.
 */
package com.selretec.dnsexplorer;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.ads.consent.ConsentInformation;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

public class MainActivity extends AppCompatActivity {

    public static String LOG_TAG = "DNSExplorer";
    /**
     * Created once in initResultsListView and never replaced; the adapter and every DomainLookup
     * hold this same reference, so later changes must be made in place.
     */
    private ArrayList<ResultEntry> mResults;
    private ResultsAdapter mAdapResults;
    private DnsExplorerApp mApp;
    public Button mLookupButton;
    public ProgressBar mProgressBar;
    public LinearLayout mProgressStatus;
    public TextView mProgressText;
    private EditText mQuery;
    private ListView mLvResults;
    private DomainLookup mDomainLookup;
    private AdRequest.Builder mAdBuilder;
    /**
     * These keys are written in onSaveInstanceState and read back in onCreate, so both sides must
     * use the same keys.
     */
    private static String K_QUERY_DOMAIN = "query_domain";
    private static String K_RESULTS = "results";
    private static String K_SETTINGS_FLAT = "settings_flat";
    private Resources mResources;

    public enum AdType {
        PERSONALIZED,
        NON_PERSONALIZED
    }

    /**
     * Defaults to personalized ads and switches to non-personalized when consent info reports the
     * request location as in the EEA or unknown.
     */
    private void initAdvert() {
        ConsentInformation ci = ConsentInformation.getInstance(this);

        AdType adType = AdType.PERSONALIZED;
        if (ci.isRequestLocationInEeaOrUnknown()) {
            Log.i(LOG_TAG, "initAdvert: Europe");
            adType = AdType.NON_PERSONALIZED;
        }
        else {
            Log.i(LOG_TAG, "initAdvert: non-Europe");
        }

        showAds(adType);
    }

    private void addTestDevices(AdRequest.Builder adBuilder) {
        adBuilder.addTestDevice("A3E246C79FAAFF1C9AD023E2C3003B32");

        adBuilder.addTestDevice("754C9B99B322DC6D44A8629B6C873650");
    }

    // Extras that request non-personalized ads
    private Bundle getNonPersonalizedAdsBundle() {
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        return extras;
    }

    /**
     * Initializes the ads SDK, builds one request, and for NON_PERSONALIZED attaches the extras
     * bundle to the AdMob adapter before loading the banner.
     */
    private void showAds(AdType adType) {
        AdView adView = findViewById(R.id.adview);

        String appID = mResources.getString(R.string.banner_ad_unit_id);
        MobileAds.initialize(getApplicationContext(), appID);

        AdRequest.Builder adBuilder = new AdRequest.Builder();

        addTestDevices(adBuilder);

        if (adType == AdType.NON_PERSONALIZED) {
            adBuilder.addNetworkExtrasBundle(AdMobAdapter.class, getNonPersonalizedAdsBundle());
        }

        adView.loadAd(adBuilder.build());
    }

    private void initResultsListView() {
        mResults = new ArrayList<>();

        mAdapResults = new ResultsAdapter(this, mResults);
        mLvResults.setAdapter(mAdapResults);
    }

    private static String removeSlashes(String string) {
        if (string.startsWith("//"))
            string = string.substring(2);
        return string;
    }

    /**
     * Toggles the soft input instead of hiding it, so it can also show the keyboard when it is
     * hidden.
     */
    public void hideKeyboard_OLD() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
    }

    /**
     * Needs mQuery to be bound, because the edit box's window token picks the window whose
     * keyboard is hidden.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mQuery.getWindowToken(), 0);
    }

    /**
     * Each call builds a fresh DomainLookup that writes into the shared list and adapter, and
     * keeps it in mDomainLookup so Cancel can reach it; an empty string is passed on as is.
     */
    private void doQuery(String queryDomain) {

        hideKeyboard();

        Log.i(LOG_TAG, "doQuery: Looking up " + queryDomain);
        mDomainLookup = new DomainLookup(this, mLvResults, mResults, mAdapResults);
        mDomainLookup.execute(queryDomain);
    }

    private String getQueryDomainDlg() {
        // Trims surrounding whitespace, so "  example.com " is queried and saved as "example.com".
        return mQuery.getText().toString().trim();
    }

    private final View.OnClickListener LookupListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {

            // The button acts as Cancel when its label equals the main_cancel string, and as
            // Lookup otherwise.
            String txt = mLookupButton.getText().toString();

            if (txt.equals(mResources.getString(R.string.main_cancel))) {
                // With no lookup yet started, Cancel does nothing; otherwise the button stays
                // disabled after the cancel request until other code enables it.
                if (mDomainLookup != null) {
                    mDomainLookup.cancel(true);
                    mLookupButton.setEnabled(false);
                }
            }
            else {
                String queryDomain = getQueryDomainDlg();
                doQuery(queryDomain);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(LOG_TAG, "MainActivity.onCreate: savedInstanceState=" + savedInstanceState);

        // Casting here assumes the manifest's application class is DnsExplorerApp; it supplies
        // history and the settings fingerprint.
        mApp = (DnsExplorerApp)getApplication();

        mResources = getResources();

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        mQuery = findViewById(R.id.query);
        mLookupButton = findViewById(R.id.lookup);
        mProgressStatus = findViewById(R.id.progress_status);
        mProgressBar = findViewById(R.id.progress_bar);
        mProgressText = findViewById(R.id.progress_text);

        mLvResults = findViewById(R.id.results);

        // initResultsListView must run before either restore branch below, because both add into
        // mResults and notify mAdapResults.
        initAdvert();

        initResultsListView();

        mLookupButton.setOnClickListener(LookupListener);

        Intent intent = getIntent();

        Uri data = null;
        // getIntent returns the same launching intent after re-creation, so whenever it carries a
        // data URI the domain is looked up again and any saved state is skipped by the early
        // return.
        if (intent != null) {
            data = intent.getData();
            if (data != null) {
                String schemeSpecific = data.getSchemeSpecificPart();
                String queryDomain = removeSlashes(schemeSpecific);
                Log.i(LOG_TAG, "MainActivity.onCreate: started via scheme. schemeSpecific=" + schemeSpecific + " queryDomain=" + queryDomain);
                mQuery.setTextKeepState(queryDomain);
                doQuery(queryDomain);
                return;
            }
        }

        String queryDomain;
        String restoredSettingsFlat;

        if (savedInstanceState != null) {

            // A missing key becomes "", so the emptiness check below skips the re-query instead of
            // failing on null.
            queryDomain = savedInstanceState.getString(K_QUERY_DOMAIN);
            if (queryDomain == null) queryDomain = "";
            mQuery.setText(queryDomain);
            Log.i(LOG_TAG, "MainActivity.onCreate: Restored query from instance=" + queryDomain);

            // Only text lines survive the Bundle, because ResultEntry parcels just its line, so a
            // bitmap entry returns as a text entry.
            ArrayList<ResultEntry> res = savedInstanceState.getParcelableArrayList(K_RESULTS);
            if (res == null) res = new ArrayList<>();
            Log.i(LOG_TAG, "MainActivity.onCreate: Restored from instance res=" + res);
            Log.i(LOG_TAG, "MainActivity.onCreate: Restored from instance res size=" + res.size());
            mResults.addAll(res);
            mAdapResults.notifyDataSetChanged();

            restoredSettingsFlat = savedInstanceState.getString(K_SETTINGS_FLAT);
            if (restoredSettingsFlat == null) restoredSettingsFlat = "";

        }
        else {

            // A fresh start with no Bundle falls back to what onSaveInstanceState last persisted
            // through the application object.
            queryDomain = mApp.getHistoryQueryDomain();
            mQuery.setText(queryDomain);
            Log.i(LOG_TAG, "MainActivity.onCreate: Restored query from disk=" + queryDomain);

            restoredSettingsFlat = mApp.getHistorySettingsFlat();

            ArrayList<ResultEntry> res = mApp.getHistoryResults();
            if (res == null) res = new ArrayList<ResultEntry>();
            Log.i(LOG_TAG, "MainActivity.onCreate: Restored from disk res=" + res);
            Log.i(LOG_TAG, "MainActivity.onCreate: Restored from disk res size=" + res.size());
            mResults.addAll(res);
            mAdapResults.notifyDataSetChanged();
        }

        // If a query was restored
        if (!queryDomain.isEmpty()) {

            // Compare the current settings with those the restored result was made with
            String currentSettingsFlat = mApp.getSettingsFlat();
            Log.i(LOG_TAG, "MainActivity.onCreate: currentSettings=" + currentSettingsFlat + "  restoredSettingsFlat=" + restoredSettingsFlat);

            // The stored fingerprint is compared with the current one as strings; for example, if
            // settings produced "A" when saved and give "B" now, the lookup runs again and
            // replaces the restored results.
            if (restoredSettingsFlat.equals(currentSettingsFlat)) {
                Log.i(LOG_TAG, "MainActivity.onCreate: restored result was done with current settings");
            }
            else {
                // Settings changed, so run the query again
                Log.i(LOG_TAG, "MainActivity.onCreate: restored result was NOT done with current settings, re-doing query");
                doQuery(queryDomain);
            }
        }

    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);

        // Only logs; undefined or square orientations log nothing.
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE)
            Log.i(LOG_TAG, "onConfigurationChanged: to landscape");
        if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
            Log.i(LOG_TAG, "onConfigurationChanged: to portrait");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // Saves the edit box text, which may differ from the domain the shown results belong to if
        // it was edited without a lookup.
        String queryDomain = getQueryDomainDlg();
        Log.i(LOG_TAG, "MainActivity.onSaveInstanceState: saved " + queryDomain);
        savedInstanceState.putString(K_QUERY_DOMAIN, queryDomain);
        savedInstanceState.putParcelableArrayList(K_RESULTS, mResults);
        String settingsFlat = mApp.getSettingsFlat();
        savedInstanceState.putString(K_SETTINGS_FLAT, settingsFlat);
        super.onSaveInstanceState(savedInstanceState);

        // Also persisting to app history lets a later start without a Bundle restore the same
        // query, results and settings fingerprint.
        mApp.saveQueryParameters(queryDomain, settingsFlat);
        mApp.saveResults(mResults);
    }

    private void gotoSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        // Opens GeneralPreferenceFragment directly, and EXTRA_NO_HEADERS hides the header list.
        intent.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, SettingsActivity.GeneralPreferenceFragment.class.getName());
        intent.putExtra( PreferenceActivity.EXTRA_NO_HEADERS, true );
        startActivity(intent);
    }

    private String flattenResults() {
        StringBuilder flat = new StringBuilder();
        for (ResultEntry re : mResults) {
            if (!re.isBitmap()) { // A bitmap isn't copied to the clip
                String line = Html.fromHtml(re.getLine()).toString();
                flat.append(line);
                flat.append("\n");
            }
        }
        return flat.toString();
    }

    private void copyToClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // The app name is the clip's label, and the flattened text is its content.
        ClipData clip = ClipData.newPlainText(mResources.getString(R.string.app_name), flattenResults());
        clipboard.setPrimaryClip(clip);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.

        switch(item.getItemId()) {
            case R.id.action_about:
                new AboutDialog(this).show();
                return true;
            case R.id.action_clear:
                // Clearing in place keeps the adapter's reference valid, and the notify call
                // redraws the now empty list.
                mQuery.setText("");
                mResults.clear();
                mAdapResults.notifyDataSetChanged();
                return true;
            case R.id.action_copy:
                copyToClipboard();
                return true;
            case R.id.action_settings:
                gotoSettings();
                return true;
        }

        // Ids not matched above fall through to the default handling.
        return super.onOptionsItemSelected(item);
    }
}

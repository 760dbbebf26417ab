/*
 * Shows an about dialog whose title, version line, company line and icon credit are all built from
 * string resources when the dialog is created. The company and credit strings are parsed as HTML,
 * and each of the three text views is passed to Util.addLinkMovementMethod.
 */
package com.selretec.dnsexplorer;

import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class AboutDialog extends Dialog {


  /**
   * The activity that opened the dialog; its resources supply the texts and it is passed to Util
   * for the version name.
   */
  MainActivity mMain;

  TextView mVersion;
  TextView mCompany;
  TextView mIconCredit;

  public AboutDialog(MainActivity main) {
    super(main);
    mMain = main;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The layout must be set before the findViewById calls below, or they return null.
    setContentView(R.layout.about_dialog);

    Resources resources = mMain.getResources();
    String name = resources.getString(R.string.app_name);
    setTitle(resources.getString(R.string.about_about) + " " + name);

    mVersion = findViewById(R.id.about_version);
    mCompany = findViewById(R.id.about_company);
    mIconCredit = findViewById(R.id.about_icon_credit);

    mVersion.setText(resources.getString(R.string.about_version) + " " + Util.getVersionName(mMain) + " " + Util.getCopyright(2017));
    mCompany.setText(Html.fromHtml(resources.getString(R.string.about_company)));
    mIconCredit.setText(Html.fromHtml(resources.getString(R.string.about_icon_credit)));
    Util.addLinkMovementMethod(mVersion);
    Util.addLinkMovementMethod(mCompany);
    Util.addLinkMovementMethod(mIconCredit);
  }
}

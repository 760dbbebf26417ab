package com.selretec.dnsexplorer;

import android.content.Context;
import android.content.pm.PackageManager;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import java.util.Calendar;

public class Util {

  public static String getVersionName(Context context) {
    try {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    } catch(PackageManager.NameNotFoundException ex) {
      // An unknown package name gives an empty version instead of an exception.
      return "";
    }
  }

  /**
   * "Copyright © firstYear-currentYear", or just firstYear while that is the current year.
   */
  public static String getCopyright(int firstYear) {
    int year = Calendar.getInstance().get(Calendar.YEAR);
    // If the clock reads a year before firstYear, the result is also firstYear alone.
    return "Copyright © " + firstYear + (year > firstYear ? "-" + year : "");
  }

  public static void addLinkMovementMethod(TextView textView) {
    textView.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * A string that is no number gives 0.
   */
  public static int stringToInt(String string) {
    try {
      // Trims first, so " 5 " gives 5. Null fails in trim and text outside the int range fails to
      // parse, so both also give 0.
      return Integer.parseInt(string.trim());
    } catch(NumberFormatException|NullPointerException ex) {
      return 0;
    }
  }

  public static boolean isSpace(String string) {
    // Null counts as blank, as does an empty or all-whitespace string.
    return string == null || string.trim().isEmpty();
  }
}

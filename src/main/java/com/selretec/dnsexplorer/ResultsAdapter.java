/*
 * Backs the results ListView by holding the caller's list by reference, so rows added or cleared
 * elsewhere appear once notifyDataSetChanged is called.
 */
package com.selretec.dnsexplorer;

import android.app.Activity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ResultsAdapter extends BaseAdapter implements SpinnerAdapter {

    Activity mActivity;
    LayoutInflater mInf;
    ArrayList<ResultEntry> mResults;

    ResultsAdapter(Activity activity, ArrayList<ResultEntry> res) {
        mActivity = activity;
        mResults = res;
        mInf = activity.getLayoutInflater();
    }

    @Override
    public int getCount() {
        return mResults.size();
    }

    @Override
    public Object getItem(int position) {
        Object retval;
        // Positions at or past the end return null, and getView then returns the text view
        // unchanged.
        if (position >= mResults.size()) {
            retval = null;
        }
        else {
            retval = mResults.get(position);
        }
        return retval;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only a recycled TextView is reused; since bitmap rows return a new ImageView, those are
        // never recycled for text rows.
        TextView tv = null;
        if (convertView instanceof TextView)
            tv = (TextView)convertView;

        if (tv == null) {
            // Inflating against the parent with attachToRoot false keeps the layout params without
            // adding the view.
            tv = (TextView)mInf.inflate(R.layout.result_item, parent, false);
        }

        ResultEntry line = (ResultEntry)getItem(position);
        if (line != null) {

            if (line.isBitmap()) {
                Log.i(MainActivity.LOG_TAG, "Adding bitmap to view");
                ImageView iv = new ImageView(mActivity);
                iv.setImageBitmap(line.getBitmap());
                return iv;
            }
            else {
                // Text rows are rendered from HTML, then Util.addLinkMovementMethod is applied to
                // the TextView.
                tv.setText(Html.fromHtml(line.getLine()));
                Util.addLinkMovementMethod(tv);
            }

        }
        return tv;
    }
}

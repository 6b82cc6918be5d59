/*
 * Turns every occurrence of a substring inside a TextView's text into a clickable link, and every
 * link calls one shared listener.
 */
package com.lanrelia.geoobjectmap;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

public class LinkText {

    /**
     * Collects [start, end) pairs of non-overlapping matches, resuming the search at the end of
     * each match; e.g. "aa" in "aaaa" gives [0,2] and [2,4], not [1,3]. findStr must be non-empty,
     * because an empty match never advances startFrom; linkify checks this before calling.
     */
    public static ArrayList<int[]> findAllIndices(String sourceStr, String findStr) {
        ArrayList<int[]> list = new ArrayList<>();
        int length = findStr.length();
        int startFrom = 0;
        int index;
        while((index = sourceStr.indexOf(findStr, startFrom)) != -1) {
            startFrom = index + length;
            list.add(new int[] {index, startFrom});
        }

        return list;
    }

    public static void linkify(TextView textView, String string, String linkPartialString, final View.OnClickListener listener) {
        // Leaves the view unchanged when there is nothing to link.
        if(textView == null || TextUtils.isEmpty(string) || TextUtils.isEmpty(linkPartialString)) {
            return;
        }

        SpannableString spannableString = new SpannableString(string);
        ArrayList<int[]> indices = findAllIndices(string, linkPartialString);
        for(int[] index : indices) {
            int start = index[0];
            int end = index[1];
            ClickableSpan span = new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    listener.onClick(widget);
                }
            };
            spannableString.setSpan(span, start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        }

        textView.setText(spannableString);
        // LinkMovementMethod routes touches to the ClickableSpans; without it the spans are drawn
        // but never fire.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

}

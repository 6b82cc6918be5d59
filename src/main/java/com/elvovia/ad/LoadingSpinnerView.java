package com.elvovia.ad;

import android.content.Context;
import android.widget.ProgressBar;

/**
 * The spinner shown while a movie is loading.
 */
public class LoadingSpinnerView extends ProgressBar {
    public LoadingSpinnerView(Context context) {
        super(context);
        setIndeterminate(true);
    }
}

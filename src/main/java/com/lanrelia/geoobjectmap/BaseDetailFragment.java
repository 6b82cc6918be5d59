/*
 * Abstract base for detail fragments that carry a GeoObject. It gives subclasses a single-thread
 * executor for background work and reports clicks on the root view to the host activity. The host
 * receives those clicks only if it implements CardClickListener; it is looked up on attach and
 * dropped on detach. The executor exists from onCreate until onDestroy, so subclasses can submit
 * work only in that span.
 */
package com.lanrelia.geoobjectmap;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public abstract class BaseDetailFragment extends Fragment {

    public interface CardClickListener {
        void onClickCardLikeDetailFragment(BaseDetailFragment baseDetailFragment);
    }
    protected ExecutorService mExecutor;

    protected BaseDetailFragment.CardClickListener mListener;

    public BaseDetailFragment() {
        new Handler();
    }

    public abstract GeoObject getGeoObject();

    public abstract void setGeoObject(GeoObject geoObject);

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Both onAttach overloads store the host as listener when it implements CardClickListener;
        // any other host leaves mListener null and card clicks are ignored.
        if (activity != null && activity instanceof BaseDetailFragment.CardClickListener) {
            mListener = (BaseDetailFragment.CardClickListener) activity;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        FragmentActivity activity = getActivity();
        if (activity != null && activity instanceof BaseDetailFragment.CardClickListener) {
            mListener = (BaseDetailFragment.CardClickListener) activity;
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mExecutor = Executors.newSingleThreadExecutor();
        ServerUrls.getThumbnailBaseUrl(getContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // shutdown refuses new tasks; shutdownNow then interrupts a running task and drops any
        // still queued.
        mExecutor.shutdown();
        mExecutor.shutdownNow();
    }

    @Override
    public void onDetach() {
        super.onDetach();

        mListener = null;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mListener is null before attach and after onDetach, so a click arriving then
                // does nothing.
                if (mListener != null) {
                    mListener.onClickCardLikeDetailFragment(BaseDetailFragment.this);
                }
            }
        });
    }

}

/*
 * Shows a notice with a remote icon and a button that sends the user to an app store link, plus a
 * close button. The two URLs travel through the fragment's argument bundle, so they survive
 * recreation. Tapping the store button first logs a "download_app" event to Firebase Analytics,
 * Keen and Galnofen AppEvents, and then opens the link.
 */
package com.priteren.google.ffwallet;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.outblaze.google.stargirlrun.R;

import java.util.HashMap;

import io.keen.client.java.KeenClient;

import galnofen.android.appevent.AppEvents;

public class FortuneWheelNoticeFragment extends Fragment {

    private String iconUrl;
    private String appStoreUrl;

    /**
     * Use this factory rather than the constructor: onCreate reads both values back from the
     * arguments, and getArguments would return null without them.
     */
    public static FortuneWheelNoticeFragment newInstance(String iconUrl, String appStoreUrl){
        FortuneWheelNoticeFragment wheelNoticeFragment = new FortuneWheelNoticeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("icon",iconUrl);
        bundle.putString("appStoreUrl",appStoreUrl);
        wheelNoticeFragment.setArguments(bundle);
        return wheelNoticeFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // A missing key falls back to an empty string, so the fields are never null once onCreate
        // has run.
        iconUrl=bundle.getString("icon","");
        appStoreUrl = bundle.getString("appStoreUrl","");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =  inflater.inflate(R.layout.fragment_fortune_wheel_notice, container, false);
        SimpleDraweeView icon =  view.findViewById(R.id.icon);
        // SimpleDraweeView loads the image from the URL string in the background.
        icon.setImageURI(iconUrl);

        ImageView checkBtn = view.findViewById(R.id.appstore_btn);
        // All three analytics calls are made before startActivity, so the event is recorded even
        // though the user then leaves the app.
        checkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Firebase Analytics
                Bundle firebaseBundle = new Bundle();
                firebaseBundle.putString("user_id", FirebaseAuthHelper.getCurrentUserId());
                firebaseBundle.putString("download_link",appStoreUrl);
                FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getContext());
                mFirebaseAnalytics.logEvent("download_app",firebaseBundle);
                //Keen Analytics
                HashMap data = new HashMap() {{
                    put("download_link", appStoreUrl);
                }};
                KeenClient.client().addEventAsync("download_app", data);

                //Galnofen app events
                AppEvents.report("download_app",getActivity()).addParameter("download_link",appStoreUrl).execute();

                // The link is opened with ACTION_VIEW, so any app that handles the URI scheme may
                // receive it.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appStoreUrl)));
            }
        });
        ImageView closeBtn = view.findViewById(R.id.close);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Popping the back stack removes the notice only if the transaction that showed it
                // was added to the back stack.
                getFragmentManager().popBackStack();
            }
        });

        return view;
    }


}

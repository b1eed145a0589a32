/*
 * Shows one fortune wheel, lets the user pay coins to spin it, and opens the rewards won. Building
 * the view prefetches each distinct reward image to disk; when every download has finished or
 * failed, setupWheel builds the slices from the cache and reveals the wheel and spin button. A
 * spin checks the stored balance and Firebase uid, picks a bundle by weight on the device, and
 * asks a backend call to spend the coins. The wheel spins until that call answers, then lands on
 * the chosen bundle's slice. Balance changes travel as a TC_UPDATED local broadcast, which this
 * fragment also receives to refresh its coin label.
 */
package com.priteren.google.ffwallet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.common.executors.CallerThreadExecutor;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.datasource.DataSubscriber;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableBitmap;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.ImageInfo;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.priteren.google.ffwallet.fortunewheel.FortuneWheelView;
import com.priteren.google.ffwallet.fortunewheel.PieSlice;
import com.priteren.google.ffwallet.fortunewheel.model.FortuneWheelInfo;
import com.priteren.google.ffwallet.fortunewheel.model.RewardBundle;
import com.priteren.google.ffwallet.fortunewheel.model.RewardItem;
import com.priteren.google.ffwallet.ui.SnackbarHelper;
import com.priteren.google.ffwallet.ui.WeakDrawableSpan;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.outblaze.google.stargirlrun.R;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import io.keen.client.java.KeenClient;

import galnofen.android.CallbackContext;
import galnofen.android.CustomApis;
import galnofen.android.InvokeCustomApiCallback;
import galnofen.android.GalnofenException;
import galnofen.android.appevent.AppEvents;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FortuneWheelFragment extends Fragment {

    /**
     * Wheel description read from the arguments in onCreate. Nearly every other method reads it,
     * so it must be set before the view is built.
     */
    private FortuneWheelInfo wheelInfo;
    /**
     * Full-screen overlay shown from the start of a spin until the spin ends or fails.
     */
    private View overlayView;

    private TextView totalCoinsText;
    private TextView titleText;
    private SimpleDraweeView titleImage;

    /**
     * The wheel reaches the fragment only this way: it is parcelled under the "info" key that
     * onCreate reads back, which also lets it survive fragment re-creation.
     */
    public static FortuneWheelFragment newInstance(FortuneWheelInfo wheelInfo) {
        FortuneWheelFragment fragment = new FortuneWheelFragment();
        Bundle args = new Bundle();
        args.putParcelable("info", wheelInfo);
        fragment.setArguments(args);
        return fragment;
    }

    public FortuneWheelFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null for a fragment built without newInstance, and this line would then
        // throw.
        wheelInfo = getArguments().getParcelable("info");

        // Open up details page.
        openWheelDetails();

        // Ensure that user is signed in to be able to spin.
        if (GoogleSignIn.getLastSignedInAccount(getContext()) == null) {
            // The details page and the sign-in page both go on the back stack, sign-in last so it
            // shows on top. Going back from sign-in reveals the details page, and going back again
            // reveals the wheel.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, SignInFragment.newInstance())
                    .addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_fortune_wheel,
                container, false);

        overlayView = view.findViewById(R.id.fullscreen_overlay);

        final View backBtn = view.findViewById(R.id.back_btn);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pops only when the back stack has entries, so the button does nothing if this
                // fragment was never added to it.
                if (getActivity().getSupportFragmentManager().getBackStackEntryCount() > 0) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            }
        });

        totalCoinsText = view.findViewById(R.id.total_coins_number);
        // Fills the label from the locally stored balance. Later changes arrive through
        // tcUpdateReceiver.
        totalCoinsText.setText(Utils.formatCoins(
                CoinBalanceStore.getInstance(getContext()).getTotalCoins(), 1));

        titleText = view.findViewById(android.support.design.R.id.title);
        titleImage = view.findViewById(R.id.title_image);
        titleText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWheelDetails();
            }
        });
        titleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openWheelDetails();
            }
        });

        final FortuneWheelView wheel =
                view.findViewById(R.id.fortune_wheel);

        final FrameLayout spinBtnLayout =
                view.findViewById(R.id.spin_btn);
        spinBtnLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                spin(wheel);
            }
        });

        // The two leading spaces are placeholders: the first character is replaced by the coin
        // icon span and the second separates it from the price. A price of 50 gives a coin icon,
        // then "X 50", with the spin text on the next line.
        SpannableStringBuilder spinBtnText = new SpannableStringBuilder("  X " +
                String.valueOf(wheelInfo.price) + "\n" +
                getString(R.string.spin));
        spinBtnText.setSpan(new WeakDrawableSpan(getContext(),
                R.drawable.icon_coin_1_small),
                0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) view.findViewById(R.id.spin_btn_text)).setText(spinBtnText);

        // Collect all images to download.
        Set<String> imageUrls = new HashSet<>();
        // Collected into a set so bundles sharing an image download it once, and the counter below
        // matches the number of subscriptions.
        for (RewardBundle rewardBundle : wheelInfo.rewardBundles) {
            imageUrls.add(rewardBundle.getImageUrl());
        }

        // Download all images.
        DataSubscriber<Void> subscriber = new DataSubscriber<Void>() {
            // Counts the downloads still outstanding. A success and a failure both decrement it,
            // so setupWheel runs once, when the last one settles; with three distinct URLs, the
            // third callback takes it from 1 to 0.
            int remaining = imageUrls.size();

            @Override
            public void onCancellation(final DataSource<Void> dataSource) {

            }

            @Override
            public void onNewResult(DataSource<Void> dataSource) {
                remaining--;
                if (remaining == 0) {
                    // Close the data source.
                    dataSource.close();

                    // setupWheel reads icons only from the disk cache, so images that failed leave
                    // their slices without an icon.
                    setupWheel(wheel, spinBtnLayout);
                }
            }

            @Override
            public void onFailure(DataSource<Void> dataSource) {
                remaining--;
                if (remaining == 0) {
                    // Close the data source.
                    dataSource.close();

                    setupWheel(wheel, spinBtnLayout);
                }
            }

            @Override
            public void onProgressUpdate(DataSource<Void> dataSource) {

            }

        };
        for (String imageUrl : imageUrls) {
            ImageRequest imageRequest =
                    ImageRequestBuilder.newBuilderWithSource(Uri.parse(imageUrl)).build();

            DataSource<Void> dataSource =
                    Fresco.getImagePipeline()
                    .prefetchToDiskCache(imageRequest, null);

            // CallerThreadExecutor delivers callbacks on whichever thread completes the prefetch,
            // which is why setupWheel posts its visibility change to the main looper.
            dataSource.subscribe(subscriber, CallerThreadExecutor.getInstance());
        }

        loadTitleImage();

        return view;
    }

    @Override
    public void onDestroyView() {
        // Paired with the registration in onViewCreated, so the receiver, which writes to
        // totalCoinsText, never outlives the view.
        LocalBroadcastManager.getInstance(getContext())
                .unregisterReceiver(tcUpdateReceiver);

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        IntentFilter intentFilter = new IntentFilter("com.priteren.google.ffwallet.TC_UPDATED");
        LocalBroadcastManager.getInstance(getContext()).
                registerReceiver(tcUpdateReceiver, intentFilter);
    }

    /**
     * Refreshes the coin label whenever TC_UPDATED is broadcast, including after this fragment's
     * own spin callback stores a new balance.
     */
    private BroadcastReceiver tcUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.priteren.google.ffwallet.TC_UPDATED")) {
                // Reads the balance from the store because the intent sent by spin carries no
                // extras.
                final double coins = CoinBalanceStore.getInstance(getContext()).getTotalCoins();
                // Posted to the main looper because the label is a view.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        totalCoinsText.setText(Utils.formatCoins(coins, 1));
                    }
                });
            }

        }
    };

    /**
     * Shows the text title at once and swaps it for the title image only if that image loads; any
     * failure switches back to the text.
     */
    private void loadTitleImage() {
        titleText.setText(wheelInfo.title);
        titleImage.setImageURI("");

        BaseControllerListener<ImageInfo> listener =
                new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                super.onFinalImageSet(id, imageInfo, animatable);
                if (imageInfo != null) {
                    // Sizes the view to the image's own proportions; for example, a 300 by 100
                    // pixel image gives a ratio of 3.0.
                    float ratio = ((float) imageInfo.getWidth()) / imageInfo.getHeight();
                    titleImage.setAspectRatio(ratio);
                    // INVISIBLE rather than GONE keeps the text's space in the layout while the
                    // image is shown.
                    titleText.setVisibility(View.INVISIBLE);
                    titleImage.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                super.onFailure(id, throwable);
                titleText.setVisibility(View.VISIBLE);
                titleImage.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onIntermediateImageSet(String id, ImageInfo imageInfo) {
                super.onIntermediateImageSet(id, imageInfo);
            }

            @Override
            public void onIntermediateImageFailed(String id, Throwable throwable) {
                super.onIntermediateImageFailed(id, throwable);
                titleText.setVisibility(View.VISIBLE);
                titleImage.setVisibility(View.INVISIBLE);
            }

        };

        // Passing the old controller lets Fresco reuse it when the title is loaded again.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(wheelInfo.titleImage)
                .setOldController(titleImage.getController())
                .setControllerListener(listener)
                .build();
        titleImage.setController(controller);
    }

    /**
     * Runs one paid spin. Each check that fails before the backend call shows a snackbar and
     * returns with nothing sent. Coins are spent only by the backend call, whose reply carries the
     * new balance.
     */
    private void spin(final FortuneWheelView wheel) {
        final FortuneWheelInfo mInfo = wheelInfo;
        final int price = mInfo.price;

        // Check if enough coins.
        double totalCoins = CoinBalanceStore.getInstance(getContext()).getTotalCoins();
        // A quick check against the locally stored balance before anything is shown or sent.
        if (totalCoins < price) {
            SnackbarHelper.showSnackbar(getActivity().findViewById(android.R.id.content),
                    getString(R.string.not_enough_coins_msg));
            return;
        }

        // Check if user has signed in to Firebase.
        final String userId = FirebaseAuthHelper.getCurrentUserId();
        // getCurrentUserId returns an empty string when no Firebase user exists, and the backend
        // call needs a uid.
        if (userId.isEmpty()) {
            SnackbarHelper.showSnackbar(getActivity().findViewById(android.R.id.content),
                    getString(R.string.unknown_error_msg));
            return;
        }

        // Indicate visually that change will be occurring.
        showOverlay();

        // Calculate which reward bundle to hit.
        List<RewardBundle> rewardBundles = mInfo.rewardBundles;
        int weightSum = 0;
        for (RewardBundle rewardBundle : rewardBundles) {
            weightSum += rewardBundle.getWeight();
        }
        // Weighted pick. weightSum must be positive, because nextInt needs a positive bound. The
        // draw walks through the weights in order: with weights 2, 5 and 3 (sum 10) and a draw of
        // 6, index 0 fails (6 is not below 2, leaving 4) and index 1 matches (4 is below 5).
        int remainingWeight = new SecureRandom().nextInt(weightSum);
        // Stays -1 only if the loop runs out of bundles without a match, which the check below
        // treats as an error.
        int selectedBundleIndex = -1;
        for (int i = 0; i < rewardBundles.size(); i++) {
            RewardBundle rewardBundle = rewardBundles.get(i);
            if (remainingWeight < rewardBundle.getWeight()) {
                selectedBundleIndex = i;
                break;
            } else {
                remainingWeight -= rewardBundle.getWeight();
            }
        }

        // Check if there was any error.
        if (selectedBundleIndex < 0 || selectedBundleIndex >= rewardBundles.size()) {
            hideOverlay();

            SnackbarHelper.showSnackbar(getActivity().findViewById(android.R.id.content),
                    getString(R.string.unknown_error_msg));
            return;
        }

        final int selectedIndex = selectedBundleIndex;
        // The choice is made here on the device and sent as a manifest id. The wheel starts
        // spinning before the request so it moves while waiting, and it later lands on this same
        // index.
        final RewardBundle hitRewardBundle = rewardBundles.get(selectedBundleIndex);

        // Start spinning the wheel. It is stopped once the backend responds.
        wheel.startSpin();

        // Call backend to spend coins.
        try {
            JSONObject args = new JSONObject();
            args.put("userId", userId);
            args.put("manifestId", hitRewardBundle.getManifestId());

            // The callback applies balance fields whenever they are present, before checking the
            // error. A reply that reports an error can therefore still update the balance.
            CustomApis.invokeApi("ext_ffwalletSpendCoins", args)
                    .setCallback(new InvokeCustomApiCallback() {
                @Override
                public void onInvokeCustomApi(String s, JSONObject result,
                                              CallbackContext callbackContext,
                                              GalnofenException e) {

                    if (result.has("ttlCoins") && result.has("totalCoinsSpent")) {
                        Intent intent = new Intent("com.priteren.google.ffwallet.TC_UPDATED");

                        double ttlCoins = result.optDouble("ttlCoins");
                        double totalCoinsSpent = result.optDouble("totalCoinsSpent");
                        // The new balance is earned minus spent; for example, 500 earned and 120
                        // spent gives 380.
                        double newTotalCoinsAmount = ttlCoins - totalCoinsSpent;
                        CoinBalanceStore.getInstance(getContext()).setTotalCoins(newTotalCoinsAmount);

                        // Makes tcUpdateReceiver, and any other listener, reload the label from
                        // the store just written.
                        LocalBroadcastManager.getInstance(getContext())
                                .sendBroadcast(intent);
                    }

                    if (e == null) {
                        final JSONObject manifest = result.optJSONObject("manifest");

                        // The listener is set before spinTo lands the wheel on the chosen index,
                        // so the stop event is not missed. When the wheel stops, rewards from the
                        // returned manifest open and the overlay hides.
                        wheel.setFortuneWheelRotationListener(new FortuneWheelView.RotationListener() {
                            @Override
                            public void onWheelStopped(int hitSliceIndex) {
                                if (manifest != null) {
                                    // Open rewards page.
                                    showRewards(manifest);
                                }

                                hideOverlay();
                            }
                        });

                        // Spin and land on selected index.
                        wheel.spinTo(selectedIndex);

                        try {
                            // The analytics block sits inside a catch-all, so a failure here never
                            // stops the spin already started above.
                            String manifestId = manifest.optString("id", "");
                            // Send analytics events.
                            Bundle bundle = new Bundle();
                            // The same three fields go to Firebase Analytics, Keen and AppEvents;
                            // only the Firebase event also carries the user id.
                            bundle.putString("user_id", FirebaseAuthHelper.getCurrentUserId());
                            bundle.putString("wheel_name", mInfo.title);
                            bundle.putInt("price", mInfo.price);
                            bundle.putString("manifest_id", manifestId);

                            FirebaseAnalytics.getInstance(getContext()).logEvent(
                                    "spin", bundle);

                            HashMap<String, Object> analyticsProperties =
                                    new HashMap<String, Object>() {{
                                put("wheel_name", mInfo.title);
                                put("price", mInfo.price);
                                put("manifest_id", manifestId);
                            }};
                            KeenClient.client().addEventAsync("spin", analyticsProperties);

                            AppEvents.report("spin", getActivity())
                                    .addParameter("wheel_name", mInfo.title)
                                    .addParameter("price", String.valueOf(mInfo.price))
                                    .addParameter("manifest_id", manifestId)
                                    .execute();

                        } catch (Exception ex) {
                            Log.w("FFWallet", "Something went wrong sending analytics data.", ex);
                        }

                    } else {
                        // Stop wheel from spinning.
                        wheel.stopSpin();

                        // The error path ends the spin without landing, so no rewards open.
                        hideOverlay();

                        SnackbarHelper.showSnackbar(getActivity().findViewById(android.R.id.content),
                                getString(R.string.unknown_error_msg));
                        return;
                    }
                }
            }).execute();

        } catch (JSONException e) {

            // Reachable only while building args, before the request is sent.
            hideOverlay();

            SnackbarHelper.showSnackbar(getActivity().findViewById(android.R.id.content),
                    getString(R.string.unknown_error_msg));
            return;
        }
    }

    /**
     * Builds one slice per reward bundle in bundle order, so slice i matches bundle i and the
     * index chosen in spin. Runs once all prefetches have settled.
     */
    private void setupWheel(final FortuneWheelView wheel, final View spinBtn) {
        FortuneWheelInfo mInfo = wheelInfo;

        // Load slices.
        List<PieSlice> slices = new ArrayList<>();
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        String[] sliceColors = getResources()
                .getStringArray(R.array.fortune_wheel_slice_colors);
        // Only the first two colours of the array are used. Slices alternate between them: indexes
        // 0, 2 and 4 get colorA, and 1, 3 and 5 get colorB.
        int colorA = Color.parseColor(sliceColors[0]);
        int colorB = Color.parseColor(sliceColors[1]);
        for (int i = 0; i < mInfo.rewardBundles.size(); i++) {
            RewardBundle rewardBundle = mInfo.rewardBundles.get(i);

            PieSlice slice = new PieSlice();
            slice.name = rewardBundle.getManifestId();
            slice.color = (i % 2 == 0) ? colorA : colorB;

            // Load icon.
            if (imagePipeline.isInDiskCacheSync(Uri.parse(rewardBundle.getImageUrl()))) {
                // Only images already on disk are decoded, so building the wheel never waits on
                // the network.
                ImageRequest imageRequest =
                        ImageRequestBuilder.newBuilderWithSource(Uri.parse(rewardBundle.getImageUrl()))
                                .build();
                DataSource<CloseableReference<CloseableImage>> dataSource =
                        imagePipeline.fetchDecodedImage(imageRequest, null);

                // getResult returns what is ready now without blocking. If decoding has not
                // finished it is null, and the slice gets no icon.
                CloseableReference<CloseableImage> imageRef = dataSource.getResult();
                try {
                    if (imageRef != null) {
                        CloseableImage result = imageRef.get();
                        if (result != null && result instanceof CloseableBitmap) {
                            Bitmap bmp = ((CloseableBitmap) result).getUnderlyingBitmap();
                            if (bmp != null && !bmp.isRecycled()) {
                                // Copied because the pipeline's bitmap is held through imageRef,
                                // which is closed in the finally block; the copy stays usable
                                // after that.
                                slice.icon = bmp.copy(bmp.getConfig(), false);
                            }
                        }
                    }
                } finally {
                    // Closing both releases the pipeline's hold on the decoded image, whether or
                    // not a bitmap was taken.
                    dataSource.close();
                    CloseableReference.closeSafely(imageRef);
                }

            }
            slices.add(slice);
        }
        // setupWheel may run on the prefetch thread, so the visibility change below is posted to
        // the main looper.
        wheel.setData(slices);

        // Make wheel and spin-btn visible.
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        wheel.setVisibility(View.VISIBLE);
                        spinBtn.setVisibility(View.VISIBLE);
                    }
                });
    }

    /**
     * Opens the reward presentation for a spin's manifest, then logs each reward. Does nothing if
     * the manifest has no rewards array or the array parses to no items.
     */
    private void showRewards(JSONObject manifest) {
        // Extract rewards.
        JSONArray rewardsJsonArr = manifest.optJSONArray("rewards");
        if (rewardsJsonArr != null) {
            ArrayList<RewardItem> rewardItems =
                    RewardItem.fromJsonArray(rewardsJsonArr);

            if (rewardItems != null && rewardItems.size() > 0) {
                PresentRewardFragment fragment =
                        PresentRewardFragment.newInstance(rewardItems);
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(android.R.id.content, fragment)
                        .addToBackStack(null)
                        .commit();

                // Send events to analytics.
                for (int i = 0; i < rewardsJsonArr.length(); i++) {
                    // Each item has its own try, so a malformed entry skips only its own
                    // analytics.
                    try {
                        JSONObject item = rewardsJsonArr.getJSONObject(i);

                        // optString and optInt return empty text or 0 for missing fields rather
                        // than throwing.
                        String appId = item.optString("appId");
                        String packageName = item.optString("packageName");
                        String product = item.optString("product");
                        int amount = item.optInt("amount");

                        // Send analytics events.
                        Bundle bundle = new Bundle();
                        bundle.putString("app_id", appId);
                        bundle.putString("package_name", packageName);
                        bundle.putString("product", product);
                        bundle.putInt("amount", amount);

                        FirebaseAnalytics.getInstance(getContext()).logEvent(
                                "reward", bundle);

                        HashMap<String, Object> analyticsProperties =
                                new HashMap<String, Object>() {{
                            put("app_id", appId);
                            put("package_name", packageName);
                            put("product", product);
                            put("amount", amount);
                        }};
                        KeenClient.client().addEventAsync("reward", analyticsProperties);

                        AppEvents.report("reward", getActivity())
                                .addParameter("app_id", appId)
                                .addParameter("package_name", packageName)
                                .addParameter("product", product)
                                .addParameter("amount", String.valueOf(amount))
                                .execute();

                    } catch (Exception e) {
                        Log.w("FFWallet", "Something went wrong sending analytics data.", e);
                    }
                }
            }
        }
    }

    private void showOverlay() {
        overlayView.setVisibility(View.VISIBLE);
    }

    private void hideOverlay() {
        overlayView.setVisibility(View.GONE);
    }

    /**
     * Pushes this wheel's notice page onto the back stack. It runs on creation and whenever the
     * title text or image is tapped.
     */
    private void openWheelDetails() {
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, FortuneWheelNoticeFragment.newInstance(
                        wheelInfo.icon,
                        wheelInfo.appStoreUrl
                ))
                .addToBackStack(null)
                .commit();
    }

}

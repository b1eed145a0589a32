/*
 * Shows a list of rewards one at a time, each with an image, a description and a running light-ray
 * animation. The list arrives in the arguments bundle from newInstance, is copied in onCreate, and
 * is used up from the front by showNextReward. onCreateView wires the views and then shows the
 * first reward. Each tap on the dismiss button shows the next reward until none are left, and then
 * the fragment pops itself off the back stack.
 */
package com.priteren.google.ffwallet;

import android.graphics.drawable.Animatable;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.ImageInfo;
import com.priteren.google.ffwallet.fortunewheel.model.RewardItem;
import com.outblaze.google.stargirlrun.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Present reward to the user one by one.
 */
public class PresentRewardFragment extends Fragment {
    private TextView rewardDesc;
    private SimpleDraweeView rewardImage;
    private AnimationDrawable lightRay;
    /**
     * Rewards still to show; showNextReward removes the head, so the size is the number of taps
     * left before the fragment closes.
     */
    private List<RewardItem> rewards = new ArrayList<>();

    public PresentRewardFragment() {
        // Required empty public constructor
    }

    /**
     * The list is stored under the key "rewards", which onCreate reads back without a null check,
     * so the fragment has to be created through this factory.
     */
    public static PresentRewardFragment newInstance(ArrayList<RewardItem> rewards) {

        PresentRewardFragment fragment = new PresentRewardFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("rewards", rewards);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Expects at least one reward left, because remove(0) throws on an empty list; the dismiss
     * handler checks the size before calling.
     */
    private void showNextReward() {
        RewardItem reward = rewards.remove(0);

        lightRay.start();
        rewardImage.setImageURI("");
        BaseControllerListener<ImageInfo> listener =
                new BaseControllerListener<ImageInfo>() {
            @Override
            public void onFinalImageSet(
                    String id,
                    ImageInfo imageInfo,
                    Animatable anim) {
                super.onFinalImageSet(id, imageInfo, anim);
                // The view's aspect ratio follows the loaded image, so a 300 by 150 image gives
                // 2.0; the view is made visible only once an image has been set.
                if (imageInfo != null) {
                    rewardImage.setAspectRatio(
                            (float) imageInfo.getWidth() / (float) imageInfo.getHeight());
                    rewardImage.setVisibility(View.VISIBLE);
                }
            }
        };

        // Passing the old controller lets Fresco reuse it rather than build a new one for each
        // reward.
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(reward.getImageUrl())
                .setOldController(rewardImage.getController())
                .setControllerListener(listener)
                .build();
        rewardImage.setController(controller);
        String desc;
        // With a quantity, 3 and "Coins" become "3 Coins"; otherwise only the name is used, and
        // the result is placed into the reward_desc string.
        if (reward.hasQuantity()) {
            desc = reward.getQuantity() + " " + reward.getName();
        } else {
            desc = reward.getName();
        }

        rewardDesc.setText(getString(R.string.reward_desc, desc));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        rewards.addAll(bundle.getParcelableArrayList("rewards"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_present_reward, container, false);
        rewardDesc = view.findViewById(R.id.reward_desc);
        rewardImage = view.findViewById(R.id.reward_image);
        ImageView lightRayHolder = view.findViewById(R.id.lightray);
        lightRay = (AnimationDrawable) lightRayHolder.getBackground();

        ImageView dismissBtn = view.findViewById(R.id.dismiss_btn);
        dismissBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (rewards.size() == 0) {
                    getFragmentManager().popBackStack();
                } else {
                    showNextReward();
                }
            }
        });
        showNextReward();
        return view;
    }
}

/*
 * Supplies ViewPager pages for featured wheels, one inflated card per entry in wheels.
 * instantiateItem builds and attaches the page view and returns that view as its key.
 * isViewFromObject matches the key by identity and destroyItem detaches it. Each page's spin
 * button opens the wheel at the index the page was created for, through showWheel.
 */
package com.priteren.google.ffwallet.adapter;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.priteren.google.ffwallet.FortuneWheelFragment;
import com.priteren.google.ffwallet.fortunewheel.model.FortuneWheelInfo;
import com.outblaze.google.stargirlrun.R;

import java.util.List;

public class FortuneWheelPagerAdapter extends PagerAdapter {

    private FragmentActivity activity;
    private Context context;
    private List<FortuneWheelInfo> wheels;

    public FortuneWheelPagerAdapter(FragmentActivity activity, Context context, List<FortuneWheelInfo> wheels) {
        this.activity = activity;
        this.context = context;
        this.wheels = wheels;
    }

    /**
     * Same transaction as the list adapter: swaps fragment_container to the wheel's fragment, with
     * slide animations and a back stack entry.
     */
    private void showWheel(int position) {
        activity.getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, android.R.anim.slide_out_right,
                        R.anim.slide_in_right, android.R.anim.slide_out_right)
                .replace(R.id.fragment_container, FortuneWheelFragment.newInstance(wheels.get(position)))
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void destroyItem(ViewGroup container, final int position, Object object) {
        // The key object is the page view itself, so it can be removed directly.
        container.removeView((View)object);
    }

    @Override
    public int getCount() {
        return wheels.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Binds banner, icon and title from the entry at this position, then adds the page to
        // container before returning, as PagerAdapter expects of instantiateItem.
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View itemView = inflater.inflate(R.layout.list_item_featured_wheel_card, container, false);

        FortuneWheelInfo info = wheels.get(position);
        SimpleDraweeView banner = itemView.findViewById(R.id.banner);
        banner.setImageURI(info.featuredBanner);

        SimpleDraweeView icon = itemView.findViewById(R.id.icon);
        icon.setImageURI(info.icon);

        TextView title = itemView.findViewById(android.support.design.R.id.title);
        title.setText(info.title);

        FrameLayout spinButton = itemView.findViewById(R.id.spin_btn);
        spinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // position was captured when the page was created; it is not looked up again at
                // click time.
                showWheel(position);
            }
        });

        container.addView(itemView);
        return itemView;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}

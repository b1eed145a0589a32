package com.priteren.google.ffwallet.fortunewheel;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Color;
import android.util.AttributeSet;

import com.outblaze.google.stargirlrun.R;


import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FortuneWheelViewTest {

    @Test
    public void spinToLandsOnTheSliceAndTellsTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.wheelBackgroundColor, "#ff112233")
                .addAttribute(R.attr.wheelTextColor, "#ff445566")
                .build();
        FortuneWheelView wheel = new FortuneWheelView(activity, attrs);
        activity.setContentView(wheel);

        List<PieSlice> slices = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            PieSlice slice = new PieSlice();
            slice.name = "bundle" + i;
            slice.color = i % 2 == 0 ? Color.RED : Color.BLUE;
            slices.add(slice);
        }
        wheel.setData(slices);

        final int[] stoppedAt = {-1};
        wheel.setFortuneWheelRotationListener(new FortuneWheelView.RotationListener() {
            @Override
            public void onWheelStopped(int target) {
                stoppedAt[0] = target;
            }
        });
        wheel.startSpin();
        wheel.spinTo(3);
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);

        assertEquals(3, stoppedAt[0]);
        PieView pie = (PieView) wheel.findViewById(R.id.pie_view);
        // 270 + 4 * 360 - 45 * 4 + 22 puts the middle of slice 3 at the top.
        assertEquals(1552f, pie.getRotation(), 0.01f);
    }
}

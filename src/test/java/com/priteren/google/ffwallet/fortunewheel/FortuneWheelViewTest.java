/*
 * Tests a fortune wheel view under Robolectric with eight alternating red and blue slices. One
 * test spins a wheel built from layout attributes and checks three things: where its inner pie
 * view stops, which slice the listener reports, and the label paint colour. The other draws a pie
 * view made in code into a bitmap and samples its rim.
 */
package com.priteren.google.ffwallet.fortunewheel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.outblaze.google.stargirlrun.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class FortuneWheelViewTest {
    /**
     * A real activity, set up for each test instance, gives the views a window to attach to and a
     * main looper to run their animation on.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * The slices are named bundle0 to bundle7, with even indexes red and odd ones blue, so each of
     * the eight spans 45 degrees.
     */
    private static List<PieSlice> slices() {
        List<PieSlice> slices = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            PieSlice slice = new PieSlice();
            slice.name = "bundle" + i;
            slice.color = i % 2 == 0 ? Color.RED : Color.BLUE;
            slices.add(slice);
        }
        return slices;
    }

    @Test
    public void spinToLandsOnTheSliceAndTellsTheListener() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.wheelBackgroundColor, "#ff112233")
                .addAttribute(R.attr.wheelTextColor, "#ff445566")
                .build();
        FortuneWheelView wheel = new FortuneWheelView(activity, attrs);
        activity.setContentView(wheel);
        wheel.setData(slices());

        final int[] stoppedAt = {-1};
        wheel.setFortuneWheelRotationListener(new FortuneWheelView.RotationListener() {
            @Override
            public void onWheelStopped(int target) {
                stoppedAt[0] = target;
            }
        });
        wheel.startSpin();
        wheel.spinTo(3);
        // Advances the looper clock by seven seconds and runs what falls due, which is long enough
        // for the spin to settle and call onWheelStopped.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);

        assertEquals(3, stoppedAt[0]);
        PieView pie = (PieView) wheel.findViewById(R.id.pie_view);
        // 270 + 4 * 360 - 45 * 4 + 22 puts the middle of slice 3 at the top.
        assertEquals(1552f, pie.getRotation(), 0.01f);
        // The slice labels take the layout's text colour.
        Field textPaint = PieView.class.getDeclaredField("textPaint");
        // The paint is read by reflection, and setAccessible lets the test read the field whatever
        // its access.
        textPaint.setAccessible(true);
        assertEquals(0xff445566, ((Paint) textPaint.get(pie)).getColor());
    }

    /**
     * Native graphics mode makes Robolectric really rasterise the drawing, so the bitmap holds
     * pixels to sample.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aWheelMadeInCodeDrawsItsRim() {
        PieView pie = new PieView(activity);
        pie.setData(slices());
        // The view has no parent to lay it out, so it is measured and laid out by hand at exactly
        // 200 by 200 so that drawing has a size.
        pie.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        pie.layout(0, 0, 200, 200);
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        pie.draw(new Canvas(bitmap));
        // The rim's gold gradient, from the frame colours, rings the slices.
        int rim = bitmap.getPixel(100, 4);
        // Pixel (100, 4) is at the top centre, just inside the edge, where the rim is drawn rather
        // than a slice. Full alpha shows something opaque was painted there.
        assertEquals(255, Color.alpha(rim));
        assertTrue(Color.red(rim) > Color.blue(rim));
    }
}

/*
 * Wraps a PieView in an inflated layout and passes its spin and styling calls through. XML
 * attributes, when present, set the pie's background colour, text colour and centre image once at
 * construction. Spins are started on the inner pie through startSpin or spinTo. When a spinTo
 * animation finishes, the pie calls onRotationEnd here, which forwards the target slice to the
 * registered RotationListener.
 */
package com.priteren.google.ffwallet.fortunewheel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.outblaze.google.stargirlrun.R;

import java.util.List;

public class FortuneWheelView extends RelativeLayout implements PieView.PieRotateListener {

    private int backgroundColor;
    private int textColor;
    private Drawable rimDrawable;
    private Drawable centerImage;
    private PieView pieView;
    private RotationListener rotationListener;

    public FortuneWheelView(Context context) {
        super(context);
        applyAttributes(context, null);
    }

    public FortuneWheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyAttributes(context, attrs);
    }

    /**
     * Called from both constructors. With no attrs the pie setters below are skipped, so the pie
     * keeps its own default colours.
     */
    private void applyAttributes(Context context, AttributeSet attrs) {
        if ( attrs != null ) {
            // The getColor and getDrawable indices are positions within the
            // R.styleable.FortuneWheelView array; recycle must follow.
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FortuneWheelView);
            backgroundColor = typedArray.getColor(R.styleable.FortuneWheelView_wheelBackgroundColor, 0x33FFFFFF);
            textColor = typedArray.getColor(R.styleable.FortuneWheelView_wheelTextColor, 0xFFFFFF);
            rimDrawable = typedArray.getDrawable(R.styleable.FortuneWheelView_wheelRimImage);
            centerImage = typedArray.getDrawable(R.styleable.FortuneWheelView_wheelCenterImage);
            typedArray.recycle();
        }

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflated without attaching so pieView can be found in it; the layout is added as a child
        // at the end.
        RelativeLayout wheelLayout = (RelativeLayout)inflater.inflate(R.layout.fortune_wheel_layout, this, false);
        pieView = wheelLayout.findViewById(R.id.pie_view);
        pieView.setPieRotateListener(this);
        if ( attrs != null ) {
            pieView.setPieBackgroundColor(backgroundColor);
            pieView.setPieTextColor(textColor);
            pieView.setPieCenterImage(centerImage);
        }
        this.addView(wheelLayout);
    }

    public void startSpin() {
        pieView.startSpin();
    }

    @Override
    public void onRotationEnd(int target) {
        if ( rotationListener != null ) {
            rotationListener.onWheelStopped(target);
        }
    }

    /**
     * Cancelling the property animator leaves the pie at its current rotation.
     * ViewPropertyAnimator does not run end actions on cancel, so no onWheelStopped follows.
     */
    public void stopSpin() {
        pieView.clearAnimation();
        pieView.animate().cancel();
    }

    public void spinTo(int target) {
        pieView.spinTo(target);
    }

    public void setData(List<PieSlice> data) {
        pieView.setData(data);
    }

    public void setFortuneWheelBackgrouldColor(int col) {
        pieView.setPieBackgroundColor(col);
    }

    public void setFortuneWheelCenterImage(Drawable drawable) {
        pieView.setPieCenterImage(drawable);
    }

    public void setFortuneWheelRotationListener(RotationListener listener) {
        rotationListener = listener;
    }

    public void setFortuneWheelTextColor(int col) {
        pieView.setPieTextColor(col);
    }

    /**
     * Sets how many full turns the next spinTo makes before settling.
     */
    public void setRound(int round) {
        pieView.setRound(round);
    }

    /**
     * Told the index of the slice that a spinTo ended on.
     */
    public interface RotationListener {
        public void onWheelStopped(int target);
    }

}

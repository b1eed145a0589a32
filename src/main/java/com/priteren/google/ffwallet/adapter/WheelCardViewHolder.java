/*
 * Holds one wheel card's icon, title and spin button, found once when the holder is created so
 * that each bind in FortuneWheelAdapter does no view lookups.
 */
package com.priteren.google.ffwallet.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.outblaze.google.stargirlrun.R;

public class WheelCardViewHolder extends RecyclerView.ViewHolder {

    SimpleDraweeView icon;
    TextView title;
    FrameLayout spinButton;

    WheelCardViewHolder(View itemView) {
        super(itemView);
        icon = itemView.findViewById(R.id.icon);
        title = itemView.findViewById(android.support.design.R.id.title);
        spinButton = itemView.findViewById(R.id.spin_btn);
    }
}

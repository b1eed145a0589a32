/*
 * Drop-down preference that also shows the label of its selected entry, in a text view supplied by
 * a custom layout.
 */
package com.priteren.google.ffwallet.ui;

import android.content.Context;
import android.support.v7.preference.DropDownPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

import com.outblaze.google.stargirlrun.R;

public class DropDownPreferenceWithValue extends DropDownPreference {

    private TextView valueView;

    public DropDownPreferenceWithValue(Context context, AttributeSet attrs) {
        super(context, attrs);

        //Changes the xml layout for this control
        this.setLayoutResource(R.layout.preference_dropdown_material_with_value);
    }

    /**
     * Binds the preference's views to data.
     */
    @Override
    public void onBindViewHolder (PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);      //Standard DropDownPreference stuff

        // The view must exist in the layout set in the constructor. Without it findViewById
        // returns null and setText below fails once a value is set.
        valueView = (TextView) holder.findViewById(R.id.pref_value);
        // getEntry maps the stored value to its readable label; with no value the text is not set.
        if (getValue() != null)
            valueView.setText(getEntry());
    }


}

/*
 * Shows wheel cards in a RecyclerView and narrows them by title text. items is what is displayed
 * and allItems is the full list given at construction. The Filter searches allItems and swaps in a
 * new items list, after which binding and the item count follow the filtered set. Tapping a card's
 * spin button opens that wheel's fragment through showWheel, looked up by the card's current
 * position in items.
 */
package com.priteren.google.ffwallet.adapter;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;

import com.priteren.google.ffwallet.FortuneWheelFragment;
import com.priteren.google.ffwallet.fortunewheel.model.FortuneWheelInfo;
import com.outblaze.google.stargirlrun.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FortuneWheelAdapter extends RecyclerView.Adapter implements Filterable {

    /**
     * Displayed list. It starts as the same list object as allItems and becomes its own copy after
     * the first filter publish.
     */
    private List<FortuneWheelInfo> items;
    /**
     * Unfiltered source that every filter pass searches; nothing here reassigns it.
     */
    private List<FortuneWheelInfo> allItems;
    private FragmentActivity activity;

    public FortuneWheelAdapter(FragmentActivity activity, List<FortuneWheelInfo> items) {
        this.activity = activity;
        this.items = items;
        this.allItems = items;

    }

    /**
     * Replaces fragment_container's contents with the chosen wheel's fragment and puts the
     * transaction on the back stack, so Back returns to the list. The four animations cover
     * entering, leaving and both directions of popping.
     */
    private void showWheel(int position) {
        activity.getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right, android.R.anim.slide_out_right,
                        R.anim.slide_in_right, android.R.anim.slide_out_right)
                .replace(R.id.fragment_container, FortuneWheelFragment.newInstance(items.get(position)))
                .addToBackStack(null)
                .commit();
    }


    public WheelCardViewHolder createCardViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater
                .from(viewGroup.getContext())
                .inflate(R.layout.list_item_wheel_card, viewGroup, false);
        return new WheelCardViewHolder(v);
    }

    public void bindCardViewHolder(final WheelCardViewHolder holder, int i) {
        FortuneWheelInfo info = items.get(i);
        holder.icon.setImageURI("");
        holder.icon.setImageURI(info.icon);
        holder.title.setText(info.title);
        holder.spinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Position is read at click time, so it reflects the holder's current place in
                // items rather than the index it was bound at; a card not yet laid out again after
                // a change has none.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    showWheel(position);
                }
            }
        });
    }

    @Override
    public Filter getFilter() {
        // Under the Filter contract, performFiltering runs off the main thread and publishResults
        // back on it, so items is only swapped on the thread the RecyclerView reads it from.
        Filter filter = new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                if (constraint != null && constraint.length() != 0) {
                    // The LinkedHashSet keeps matches in allItems order and keeps only the first
                    // of any equal items. Example: constraint "Gold" becomes "gold", which matches
                    // the title "Golden Spin" but not "Silver".
                    Set<FortuneWheelInfo> filtered = new LinkedHashSet<>();
                    String constraintString = constraint.toString().toLowerCase();
                    for (FortuneWheelInfo item : allItems) {
                        if ( item.title.toLowerCase().contains(constraintString)) {
                            filtered.add(item);
                        }
                    }
                    results.count = filtered.size();
                    results.values = filtered;
                } else {
                    // A null or empty constraint restores the full list.
                    results.values = allItems;
                    results.count = allItems.size();
                }
                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Copying into a new ArrayList gives items its own list, whether results.values is
                // the filtered set or allItems itself.
                items = new ArrayList<>((Collection<FortuneWheelInfo>)results.values);
                notifyDataSetChanged();
            }
        };
        return filter;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        bindCardViewHolder((WheelCardViewHolder) viewHolder, i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createCardViewHolder(viewGroup, i);
    }
}

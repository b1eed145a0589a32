/*
 * Turns the reward entries of a JSON array into immutable items and carries them through Parcels.
 * fromJsonArray is the only public way to build an item from data; the Parcel constructor rebuilds
 * items that writeToParcel wrote, using the field order name, image URL, quantity, hasQuantity.
 */
package com.priteren.google.ffwallet.fortunewheel.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One reward of a won manifest, as the server lists it: the product's name, its image and, when
 * given, the amount.
 */
public class RewardItem implements Parcelable {

    private final String name;
    private final String imageUrl;
    /**
     * 0 when "amount" is missing or cannot be read as a number.
     */
    private final int quantity;
    /**
     * Separates a missing amount from an amount of zero: {"product":"Gem","amount":5} gives 5 and
     * true, while {"product":"Gem"} gives 0 and false.
     */
    private final boolean hasQuantity;

    private RewardItem(String name, String imageUrl, int quantity, boolean hasQuantity) {
        this.name = name;
        this.imageUrl = imageUrl;
        this.quantity = quantity;
        this.hasQuantity = hasQuantity;
    }

    /**
     * Entries that are not objects or lack a product name are skipped.
     */
    public static ArrayList<RewardItem> fromJsonArray(JSONArray rewards) {
        ArrayList<RewardItem> items = new ArrayList<>();
        for (int i = 0; i < rewards.length(); i++) {
            // Null for entries that are not objects, such as strings, numbers or JSON null.
            JSONObject reward = rewards.optJSONObject(i);
            // Both a missing and an empty "product" are skipped, so the result can be shorter than
            // the array, or empty.
            if (reward == null || reward.optString("product", "").isEmpty()) {
                continue;
            }
            // A missing image becomes "". hasQuantity only tests that the key exists, so
            // "amount":"many" gives quantity 0 with hasQuantity true, while "amount":"5" is
            // coerced to 5.
            items.add(new RewardItem(reward.optString("product"), reward.optString("image", ""),
                    reward.optInt("amount"), reward.has("amount")));
        }
        return items;
    }

    protected RewardItem(Parcel in) {
        name = in.readString();
        imageUrl = in.readString();
        quantity = in.readInt();
        // The flag is stored as one byte, 1 or 0, matching writeToParcel.
        hasQuantity = in.readByte() != 0;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public boolean hasQuantity() {
        return hasQuantity;
    }

    public int getQuantity() {
        return quantity;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(imageUrl);
        dest.writeInt(quantity);
        dest.writeByte((byte) (hasQuantity ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<RewardItem> CREATOR = new Creator<RewardItem>() {
        @Override
        public RewardItem createFromParcel(Parcel in) {
            return new RewardItem(in);
        }

        @Override
        public RewardItem[] newArray(int size) {
            return new RewardItem[size];
        }
    };
}

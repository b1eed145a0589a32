/*
 * Holds one fortune wheel entry: display texts and image references, a featured flag, a price, a
 * store link and its weighted reward bundles. Instances come from fromJson, which reads a JSON
 * object, or from the CREATOR, which rebuilds them from a Parcel so they can pass between Android
 * components. writeToParcel and the Parcel constructor must handle the fields in the same order.
 * equals and hashCode let instances be compared or kept in hash-based collections.
 */
package com.priteren.google.ffwallet.fortunewheel.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FortuneWheelInfo implements Parcelable {

    public String title;
    public String titleImage;
    public String icon;
    public boolean featured;
    public String featuredBanner;
    public int price;
    public String appStoreUrl;
    public String description;
    public List<RewardBundle> rewardBundles;

    /**
     * Private, so callers build instances through fromJson or the Parcel CREATOR.
     */
    private FortuneWheelInfo(String title, String titleImage, String iconUrl, boolean featured, String featuredBanner, int price, String appStoreUrl, String description, List<RewardBundle> rewardBundles) {
        this.title = title;
        this.titleImage = titleImage;
        this.icon = iconUrl;
        this.featured = featured;
        this.featuredBanner = featuredBanner;
        this.price = price;
        this.appStoreUrl = appStoreUrl;
        this.description = description;
        this.rewardBundles = rewardBundles;
    }

    /**
     * Returns null instead of throwing when the object is unusable: an empty or absent title, an
     * absent or non-integer price, or a missing or empty rewardBundles array. Optional text fields
     * fall back to an empty string and isFeatured to false.
     */
    public static FortuneWheelInfo fromJson(JSONObject json) {
        String title;
        String titleImage;
        String iconUrl;
        String featuredBanner;
        int price;
        String appStoreUrl;
        String description;
        String rbd_id;
        String rbd_image_name;
        int rbd_weight;

        boolean featured;

        FortuneWheelInfo fwi = null;
        try {
            title = json.optString("title", "");
            if (title.isEmpty()) {
                return null;
            }

            titleImage = json.optString("titleImage", "");
            iconUrl = json.optString("icon", "");
            featured = json.optBoolean("isFeatured", false);
            featuredBanner = json.optString("featuredBanner", "");
            // getInt throws JSONException when price is absent, and the outer catch turns that
            // into a null result.
            price = json.getInt("price");
            JSONArray rewardBundleArray = json.getJSONArray("rewardBundles");
            if (rewardBundleArray.length() == 0) return null;
            appStoreUrl = json.optString("appStoreUrl", "");
            description = json.optString("description", "");
            List<RewardBundle> rewardBundles = new ArrayList<>();

            // Each bundle needs an id, an image and a weight. An entry lacking any of them is
            // dropped on its own, so an array of two malformed entries yields an info whose list
            // is empty rather than a null result.
            for (int i = 0; i < rewardBundleArray.length(); i++) {
                try {
                    JSONObject bundle = rewardBundleArray.getJSONObject(i);
                    rbd_id = bundle.getString("id");
                    rbd_image_name = bundle.getString("image");
                    rbd_weight = bundle.getInt("weight");
                    rewardBundles.add(new RewardBundle(rbd_id, rbd_image_name, rbd_weight));
                } catch (JSONException e) {
                    //skip current reward bundle
                }
            }
            fwi = new FortuneWheelInfo(title, titleImage, iconUrl, featured, featuredBanner, price, appStoreUrl, description, rewardBundles);
        } catch (JSONException e) {
            return null;
        }
        return fwi;
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing the order on either side shifts
     * every later field.
     */
    protected FortuneWheelInfo(Parcel in) {
        title = in.readString();
        titleImage = in.readString();
        icon = in.readString();
        featured = in.readByte() != 0;
        featuredBanner = in.readString();
        price = in.readInt();
        appStoreUrl = in.readString();
        description = in.readString();
        rewardBundles = in.createTypedArrayList(RewardBundle.CREATOR);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(titleImage);
        dest.writeString(icon);
        // The flag travels as byte 1 or 0 and is read back as true for any non-zero byte.
        dest.writeByte((byte) (featured ? 1 : 0));
        dest.writeString(featuredBanner);
        dest.writeInt(price);
        dest.writeString(appStoreUrl);
        dest.writeString(description);
        dest.writeTypedList(rewardBundles);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FortuneWheelInfo> CREATOR = new Creator<FortuneWheelInfo>() {
        @Override
        public FortuneWheelInfo createFromParcel(Parcel in) {
            return new FortuneWheelInfo(in);
        }

        @Override
        public FortuneWheelInfo[] newArray(int size) {
            return new FortuneWheelInfo[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        FortuneWheelInfo that = (FortuneWheelInfo) o;
        // Compares the flag, the price and five text fields. description and rewardBundles are not
        // compared, so infos that differ only there are equal.
        return (featured == that.featured && price == that.price &&
                Objects.equals(title, that.title) &&
                Objects.equals(titleImage, that.titleImage) &&
                Objects.equals(icon, that.icon) &&
                Objects.equals(featuredBanner, that.featuredBanner) &&
                Objects.equals(appStoreUrl, that.appStoreUrl));
    }

    // Overriding the hashcode method
    @Override
    public int hashCode() {
        // Hashes only fields that equals also compares, so equal infos always share a hash.
        return Objects.hash(title, icon, featured, price, appStoreUrl);
    }
}

/*
 * An immutable wheel slice that can travel through a Parcel, for example in Bundle or Intent
 * extras. writeToParcel and the Parcel constructor must use the same field order (manifest id,
 * image URL, weight), so a change to one must be mirrored in the other.
 */
package com.priteren.google.ffwallet.fortunewheel.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One slice of a fortune wheel: the manifest the server hands out when it is hit, its image and
 * its weight in the draw.
 */
public class RewardBundle implements Parcelable {

    private final String manifestId;
    private final String imageUrl;
    /**
     * A relative weight in the draw; nothing here checks its range.
     */
    private final int weight;

    public RewardBundle(String manifestId, String imageUrl, int weight) {
        this.manifestId = manifestId;
        this.imageUrl = imageUrl;
        this.weight = weight;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them.
     */
    protected RewardBundle(Parcel in) {
        manifestId = in.readString();
        imageUrl = in.readString();
        weight = in.readInt();
    }

    public String getManifestId() {
        return manifestId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getWeight() {
        return weight;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(manifestId);
        dest.writeString(imageUrl);
        dest.writeInt(weight);
    }

    @Override
    public int describeContents() {
        // Zero because the parcel holds no file descriptors.
        return 0;
    }

    /**
     * The Parcelable framework looks this static field up by name to rebuild instances and arrays.
     */
    public static final Creator<RewardBundle> CREATOR = new Creator<RewardBundle>() {
        @Override
        public RewardBundle createFromParcel(Parcel in) {
            return new RewardBundle(in);
        }

        @Override
        public RewardBundle[] newArray(int size) {
            return new RewardBundle[size];
        }
    };
}

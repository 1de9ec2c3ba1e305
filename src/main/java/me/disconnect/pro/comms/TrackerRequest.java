/*
 * Holds one request's six fields, filled either from JSON or from a Parcel, so requests can travel
 * in Intents and Bundles. The Parcel constructor must read the fields in exactly the order
 * writeToParcel writes them, or the values shift into the wrong fields.
 */
package me.disconnect.pro.comms;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * One request an app or website makes, as the tracker-data service describes it.
 */
public class TrackerRequest implements Parcelable {

    public String mName;
    public String mDomain;
    public String mDescription;
    public boolean mSecure;
    public boolean mBlocked;
    public boolean mTracker;

    public TrackerRequest(JSONObject aJson) {
        // The opt getters never throw: a missing string becomes empty and a missing boolean false,
        // so a sparse entry still yields a request.
        mName = aJson.optString("name");
        mDomain = aJson.optString("domain");
        mDescription = aJson.optString("description");
        mSecure = aJson.optBoolean("secure");
        mBlocked = aJson.optBoolean("blocked");
        mTracker = aJson.optBoolean("tracker");
    }

    private TrackerRequest(Parcel aParcel) {
        mName = aParcel.readString();
        mDomain = aParcel.readString();
        mDescription = aParcel.readString();
        // Booleans travel as ints, with 1 for true, matching writeToParcel; any nonzero value
        // reads back as true.
        mSecure = aParcel.readInt() != 0;
        mBlocked = aParcel.readInt() != 0;
        mTracker = aParcel.readInt() != 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel aParcel, int aFlags) {
        aParcel.writeString(mName);
        aParcel.writeString(mDomain);
        aParcel.writeString(mDescription);
        aParcel.writeInt(mSecure ? 1 : 0);
        aParcel.writeInt(mBlocked ? 1 : 0);
        aParcel.writeInt(mTracker ? 1 : 0);
    }

    /**
     * The Parcelable machinery finds this field by name, so it must stay public, static and named
     * CREATOR.
     */
    public static final Parcelable.Creator<TrackerRequest> CREATOR = new Parcelable.Creator<TrackerRequest>() {
        @Override
        public TrackerRequest createFromParcel(Parcel aParcel) {
            return new TrackerRequest(aParcel);
        }

        @Override
        public TrackerRequest[] newArray(int aSize) {
            return new TrackerRequest[aSize];
        }
    };
}

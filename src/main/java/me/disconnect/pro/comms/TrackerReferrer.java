/*
 * Parses a JSON object holding a referrer name and a requests array into TrackerRequest objects.
 * Four summary flags are computed once, at construction. The getters rebuild a filtered list from
 * mTrackerList on every call, so changes made to mTrackerList later are reflected by the getters
 * but not by the flags.
 */
package me.disconnect.pro.comms;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * An app or website with the requests it makes.
 */
public class TrackerReferrer {

    public String mReferrer;
    public ArrayList<TrackerRequest> mTrackerList = new ArrayList<TrackerRequest>();
    public boolean mHasTrackers;
    public boolean mHasBlockedConnections;
    public boolean mHasUnsecureConnections;
    public boolean mHasSecureConnections;

    public TrackerReferrer(JSONObject aJson) throws JSONException {
        // getString and getJSONArray throw when their key is missing, so referrer and requests are
        // required, while each request's own fields are optional.
        mReferrer = aJson.getString("referrer");
        JSONArray requests = aJson.getJSONArray("requests");
        for (int i = 0; i < requests.length(); i++) {
            TrackerRequest request = new TrackerRequest(requests.getJSONObject(i));
            mTrackerList.add(request);
            // The flags are OR-accumulated: each turns true at the first matching request and
            // never reverts. With no requests all four stay false, and mixed requests can set both
            // the secure and unsecure flags.
            mHasTrackers |= request.mTracker;
            mHasBlockedConnections |= request.mBlocked;
            mHasUnsecureConnections |= !request.mSecure;
            mHasSecureConnections |= request.mSecure;
        }
    }

    /**
     * Returns a new list each time, so changing it leaves mTrackerList as it was.
     */
    public ArrayList<TrackerRequest> getTrackers() {
        ArrayList<TrackerRequest> result = new ArrayList<TrackerRequest>();
        for (TrackerRequest request : mTrackerList) {
            if (request.mTracker) {
                result.add(request);
            }
        }
        return result;
    }

    public ArrayList<TrackerRequest> getBlockedConnections() {
        ArrayList<TrackerRequest> result = new ArrayList<TrackerRequest>();
        for (TrackerRequest request : mTrackerList) {
            if (request.mBlocked) {
                result.add(request);
            }
        }
        return result;
    }

    /**
     * The complement of getSecureConnections: every request lands in exactly one of the two lists.
     */
    public ArrayList<TrackerRequest> getUnsecureConnections() {
        ArrayList<TrackerRequest> result = new ArrayList<TrackerRequest>();
        for (TrackerRequest request : mTrackerList) {
            if (!request.mSecure) {
                result.add(request);
            }
        }
        return result;
    }

    public ArrayList<TrackerRequest> getSecureConnections() {
        ArrayList<TrackerRequest> result = new ArrayList<TrackerRequest>();
        for (TrackerRequest request : mTrackerList) {
            if (request.mSecure) {
                result.add(request);
            }
        }
        return result;
    }
}

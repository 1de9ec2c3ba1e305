/*
 * Issues GET calls for two top lists and a single-site search, turning each JSON answer into
 * TrackerReferrer objects. fillList updates the two public lists in place on the main thread
 * before the observer hears of success or failure. A search result is never stored; it goes
 * straight to the observer.
 */
package me.disconnect.pro.comms;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import me.disconnect.pro.DisconnectConfig;

/**
 * Fetches the top app and website lists and searches single websites from the tracker-data
 * service. Its observer is answered on the main thread.
 */
public class TrackerEngine {

    public interface TrackerEngineObserver {
        void topAppTrackerListUpdated(boolean aSuccess);

        void topWebsiteTrackerListUpdated(boolean aSuccess);

        /**
         * aReferrer is null when the search failed.
         */
        void trackerSearchResults(TrackerReferrer aReferrer);
    }

    /**
     * Both lists are refilled in place and never reassigned, so a reference a reader holds stays
     * valid across refreshes.
     */
    public ArrayList<TrackerReferrer> mTopAppTrackerList = new ArrayList<TrackerReferrer>();
    public ArrayList<TrackerReferrer> mTopWebsiteTrackerList = new ArrayList<TrackerReferrer>();
    private TrackerEngineObserver mObserver;

    public TrackerEngine(Context aContext, TrackerEngineObserver aObserver) {
        mObserver = aObserver;
    }

    public void fetchTopAppList() {
        HttpRequest.send(DisconnectConfig.TOP_APP_LIST, null, new HttpRequest.Callback() {
            @Override
            public void onResult(String aBody) {
                // fillList runs first, so the list already holds the new entries when the observer
                // hears true.
                mObserver.topAppTrackerListUpdated(fillList(mTopAppTrackerList, aBody));
            }
        });
    }

    public void fetchTopWebsiteList() {
        HttpRequest.send(DisconnectConfig.TOP_WEBSITE_LIST, null, new HttpRequest.Callback() {
            @Override
            public void onResult(String aBody) {
                mObserver.topWebsiteTrackerListUpdated(fillList(mTopWebsiteTrackerList, aBody));
            }
        });
    }

    public void searchWebsite(String aWebsite) {
        // The site is percent-encoded so it stays one parameter; for example, a b&c becomes
        // site=a%20b%26c.
        String url = DisconnectConfig.WEBSITE_SEARCH + "?site=" + Uri.encode(aWebsite);
        HttpRequest.send(url, null, new HttpRequest.Callback() {
            @Override
            public void onResult(String aBody) {
                TrackerReferrer referrer = null;
                if (aBody != null) {
                    try {
                        referrer = new TrackerReferrer(new JSONObject(aBody));
                    } catch (JSONException e) {
                        referrer = null;
                    }
                }
                // The observer is always called, with null for both a failed call and an
                // unparsable body, so it cannot tell the two apart.
                mObserver.trackerSearchResults(referrer);
            }
        });
    }

    /**
     * Replaces the list's contents with the referrers in aBody; a failed call or a bad body
     * leaves the list as it was.
     */
    private static boolean fillList(ArrayList<TrackerReferrer> aList, String aBody) {
        if (aBody == null) {
            return false;
        }
        // Parsing fills a scratch list first, so one bad entry aborts before aList is touched and
        // a refresh is all or nothing.
        ArrayList<TrackerReferrer> referrers = new ArrayList<TrackerReferrer>();
        try {
            JSONArray array = new JSONArray(aBody);
            for (int i = 0; i < array.length(); i++) {
                // An entry lacking referrer or requests makes TrackerReferrer throw, which fails
                // the whole list.
                referrers.add(new TrackerReferrer(array.getJSONObject(i)));
            }
        } catch (JSONException e) {
            return false;
        }
        // An empty JSON array still counts as success and empties the list.
        aList.clear();
        aList.addAll(referrers);
        return true;
    }
}

/*
 * Stand-in for the welritro analytics client, whose server can't be had here: it keeps the
 * activity and ID it was started with and every event it is given, in memory, and logs them.
 */
package com.welritro.analytics;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VAnalyser {

    private static final String TAG = "VAnalyser";
    private static VAnalyser instance;

    public Activity activity;
    public String id;
    public final List<Event> events = new ArrayList<Event>();

    public static class Event {
        public final String name;
        public final HashMap segments;
        public final int count;

        Event(String name, HashMap segments, int count) {
            this.name = name;
            this.segments = segments;
            this.count = count;
        }
    }

    public static synchronized VAnalyser getInstance() {
        if (instance == null) {
            instance = new VAnalyser();
        }
        return instance;
    }

    public void init(Activity activity, String id) {
        this.activity = activity;
        this.id = id;
        Log.i(TAG, "init " + id);
    }

    public void recordEvent(String name, HashMap segments, int count) {
        events.add(new Event(name, segments, count));
        Log.i(TAG, "event " + name + " " + segments + " x" + count);
    }
}

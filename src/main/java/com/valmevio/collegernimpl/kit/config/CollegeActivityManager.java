/*
 * An eager singleton around one list of activities. removeActivity deletes the first equal entry
 * and ignores an activity that is not in the list.
 */
package com.valmevio.collegernimpl.kit.config;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The RN activities that are open, oldest first.
 */
public final class CollegeActivityManager {

    private static final CollegeActivityManager instance = new CollegeActivityManager();

    /**
     * The list is copy-on-write, so it can be iterated while other calls change it.
     */
    private final List<Activity> activities = new CopyOnWriteArrayList<>();

    public static CollegeActivityManager getInstance() {
        return instance;
    }

    private CollegeActivityManager() {
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }
}

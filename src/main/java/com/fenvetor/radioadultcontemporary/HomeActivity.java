/*
 * Builds the station list from every activity declared in this app's own package. The activities
 * are sorted by class name, the home screen itself is dropped, and each remaining label is shown.
 * The stations and titles lists are filled in the same loop, so a list position indexes the same
 * station in both. A tap starts that station by its class name.
 */
package com.fenvetor.radioadultcontemporary;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * The home screen, the one parent of every station (R.array.activity_000_classes). It lists the
 * stations that the manifest declares, by their titles, and opens the one tapped.
 */
public class HomeActivity extends AndromoActivity implements AdapterView.OnItemClickListener {
    private final List<ActivityInfo> stations = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.app_name);

        PackageManager packageManager = getPackageManager();
        ActivityInfo[] activities;
        try {
            // This looks up the app's own package, which is always installed while it runs, so the
            // exception is rethrown unchecked.
            activities = packageManager.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // Sorting by fully qualified class name, not by label, keeps the order fixed whatever the
        // titles are.
        Arrays.sort(activities, new Comparator<ActivityInfo>() {
            @Override
            public int compare(ActivityInfo a, ActivityInfo b) {
                return a.name.compareTo(b.name);
            }
        });
        List<CharSequence> titles = new ArrayList<>();
        for (ActivityInfo activity : activities) {
            if (!activity.name.equals(getClass().getName())) {
                stations.add(activity);
                titles.add(activity.loadLabel(packageManager));
            }
        }

        ListView list = findViewById(R.id.station_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        list.setOnItemClickListener(this);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.home);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        startActivity(new Intent().setClassName(this, stations.get(position).name));
    }
}

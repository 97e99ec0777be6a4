/*
 * Inflates a layout that holds a ViewPager and a TabLayout, gives the pager a GraphPagerAdapter
 * built from the host activity, and links the tabs to the pager so that each page gets its own
 * tab.
 */
package com.galmetia;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class GraphContainerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_graph_container, container, false);

        ViewPager pager = view.findViewById(R.id.pager);
        TabLayout tabLayout = view.findViewById(R.id.tabLayout);

        FragmentActivity activity = getActivity();

        // The adapter gets the activity and its support fragment manager.
        pager.setAdapter(new GraphPagerAdapter(activity, activity.getSupportFragmentManager()));

        // setupWithViewPager builds the tabs from the adapter's pages, so the adapter must be set
        // first.
        tabLayout.setupWithViewPager(pager);

        return view;
    }
}

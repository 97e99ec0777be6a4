/*
 * Builds the categories screen: it creates the category adapter on the hosting MainActivity,
 * counts the user's categories, and shows either an empty-state layout or a RecyclerView backed by
 * that adapter.
 */
package com.galmetia;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvaria.DatabaseHandler;
import com.solvaria.Logger;

import java.util.ArrayList;

public class CategoriesFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = null;

        try {
            DatabaseHandler database = new DatabaseHandler(getActivity());

            final MainActivity activity = (MainActivity) getActivity();

            activity.categoryAdapter = new CategoryRecyclerAdapter(activity);

            // The three excluded names match the ones reloadAll leaves out, so a zero here means
            // the adapter would load no rows and the empty layout is shown instead.
            ArrayList<Integer> categoriesCount = database.queryIntegers("select count(cat_id) from category where cat_name !='Other expenses' and cat_name !='Other incomes' and cat_name !='Opening balance'");

            int totalCat = categoriesCount.get(0);

            if (totalCat == 0) {
                fragmentView = inflater.inflate(R.layout.layout_no_categories, container, false);

            } else {
                fragmentView = inflater.inflate(R.layout.fragment_categories, container, false);

                RecyclerView listView = fragmentView.findViewById(R.id.listCategories);

                listView.setHasFixedSize(true);

                listView.setLayoutManager(new LinearLayoutManager(activity));

                activity.categoryAdapter.reloadAll();

                listView.setAdapter(activity.categoryAdapter);
            }
        } catch (Exception e) {
            // Any failure is only logged; the method then returns whatever view was inflated
            // before it, or null if none was.
            Logger.logException("CategoriesFragment onCreateView: ", e);
        }

        return fragmentView;
    }
}

/*
 * Shows the saved recurrences in a list, or an empty-state layout when the recurrence table has no
 * rows. The list's adapter is stored on MainActivity's recurrenceAdapter field so the activity can
 * reach it, and it is reloaded before being attached. Any failure is logged and null is returned
 * as the view.
 */
package com.galmetia;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.solvaria.DatabaseHandler;
import com.solvaria.Logger;

import java.util.ArrayList;

public class RecurrenceFragment extends android.support.v4.app.Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        try {
            DatabaseHandler database = new DatabaseHandler(getActivity());
            // The cast requires the host to be MainActivity; any other host throws, and the catch
            // returns null.
            MainActivity mainActivity = (MainActivity) getActivity();
            // The adapter is replaced even when the empty layout ends up shown, so MainActivity
            // never keeps one from an earlier view.
            mainActivity.recurrenceAdapter = new RecurrenceListAdapter(mainActivity);

            // The count query yields one row, so index 0 is the number of stored recurrences.
            ArrayList<Integer> recurrencesCount = database.queryIntegers("select count(recur_id) from recurrence");
            if (recurrencesCount.get(0) == 0) {
                return inflater.inflate(R.layout.layout_no_recurrences, container, false);
            }

            View rootView = inflater.inflate(R.layout.fragment_recurrence, container, false);

            RecyclerView listRecurrences = rootView.findViewById(R.id.listRecurrences);
            listRecurrences.setHasFixedSize(true);

            LinearLayoutManager layoutManager = new LinearLayoutManager(mainActivity);
            listRecurrences.setLayoutManager(layoutManager);

            // The adapter is loaded before it is attached, so the list's first layout already has
            // the rows.
            mainActivity.recurrenceAdapter.reloadAll();
            listRecurrences.setAdapter(mainActivity.recurrenceAdapter);

            return rootView;

        } catch (Exception e) {
            Logger.logException("RecurrenceFragment onCreateView: ", e);
        }
        return null;
    }
}

/*
 * Supplies ListView rows for a list of Account records, inflating each row once and caching its
 * child views in an AlertViewHolder kept as the row's tag. getView puts the account name in the
 * title and its number in the description. The version value picks between a highlighted look with
 * a red circle and a muted look without it. The list given to the constructor is held directly, so
 * the caller's later changes show on the next redraw.
 */
package com.galmetia;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galmetia.model.Account;

import java.util.ArrayList;

class AlertAdapter extends BaseAdapter implements ListAdapter {
    final private Context context;
    final private LayoutInflater inflater;
    final private ArrayList<Account> items;

    AlertAdapter(Context context, ArrayList<Account> items) {

        this.context = context;

        this.items = items;

        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        int count = 0;

        // A null list counts as empty, so the ListView draws no rows instead of failing here.
        if (this.items != null) {
            count = this.items.size();
        }

        return count;
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        AlertViewHolder alertViewHolder;

        // Only a fresh row pays for inflation and the three view lookups; a recycled row reuses
        // the holder stored in its tag.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.item_alert, null);

            alertViewHolder = new AlertViewHolder();

            alertViewHolder.titleView = convertView.findViewById(R.id.textViewAlertTitle);

            alertViewHolder.descView = convertView.findViewById(R.id.textViewAlertDesc);

            alertViewHolder.circleView = convertView.findViewById(R.id.viewIsAlertNewCircle);

            convertView.setTag(alertViewHolder);

        } else {
            alertViewHolder = (AlertViewHolder) convertView.getTag();
        }

        Account alert = this.items.get(position);

        // The holder records the bound alert id so that the recycled row carries the id of its
        // current item.
        alertViewHolder.alertId = alert.getId();

        alertViewHolder.titleView.setText(alert.getName());

        alertViewHolder.descView.setText(alert.getNumber());

        // Both branches set the text colours and the circle visibility, because a recycled row
        // still carries whatever its previous item left there; only version 1 gets the primary
        // colour and the visible circle.
        if (alert.getVersion() == 1) {

            alertViewHolder.titleView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_dark));

            alertViewHolder.descView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_dark));

            alertViewHolder.circleView.setVisibility(View.VISIBLE);

            GradientDrawable circleBg = (GradientDrawable) ContextCompat.getDrawable(this.context, R.drawable.color_item_bg);

            // mutate gives this row its own drawable state, so setColor does not write into the
            // state shared by every drawable loaded from the same resource.
            circleBg.mutate();

            circleBg.setColor(ContextCompat.getColor(this.context, R.color.red_500));

            alertViewHolder.circleView.setBackground(circleBg);
        } else {
            alertViewHolder.titleView.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_dark));

            alertViewHolder.descView.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_dark));

            alertViewHolder.circleView.setVisibility(View.GONE);
        }

        return convertView;
    }

    class AlertViewHolder {
        int alertId;

        View circleView;

        TextView titleView;

        TextView descView;
    }
}

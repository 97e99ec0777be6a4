/*
 * Supplies ListView rows for a list of Category records, caching each row's name, icon and
 * favourite views in a CategoryViewHolder stored as the row's tag. Each bind paints the icon
 * circle in the category colour and picks an expense or income icon in black or white from the
 * colour's text type. It shows the star only for favourites. getCategoryAt gives typed access to
 * the same list that getItem returns as Object.
 */
package com.galmetia;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galmetia.model.Category;

import java.util.ArrayList;

class CategoryListAdapter extends BaseAdapter implements ListAdapter {
    final private Context context;
    final private ArrayList<Category> items;
    final private LayoutInflater inflater;

    CategoryListAdapter(Context context, ArrayList<Category> items) {

        this.context = context;

        this.items = items;

        this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Position must lie between 0 and getCount() - 1; ArrayList.get throws otherwise.
     */
    public Category getCategoryAt(int position) {
        return this.items.get(position);
    }

    @Override
    public int getCount() {
        int count = 0;

        // A null list counts as empty.
        if (this.items != null) {
            count = this.items.size();
        }

        return count;
    }

    @Override
    public Object getItem(int position) {
        return getCategoryAt(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        CategoryViewHolder categoryViewHolder;

        // A fresh row is inflated and its views looked up once; a recycled row reuses the holder
        // kept in its tag.
        if (convertView == null) {

            convertView = this.inflater.inflate(R.layout.item_cat, null);

            categoryViewHolder = new CategoryViewHolder();

            categoryViewHolder.nameView = convertView.findViewById(R.id.textViewCatName);

            categoryViewHolder.iconView = convertView.findViewById(R.id.imageViewCatAvatar);

            categoryViewHolder.favoriteView = convertView.findViewById(R.id.imageCatFavorite);

            convertView.setTag(categoryViewHolder);

        } else {
            categoryViewHolder = (CategoryViewHolder) convertView.getTag();
        }

        Category category = this.items.get(position);

        categoryViewHolder.nameView.setText(category.getName());

        // Each bind loads the circle drawable anew and mutates it before colouring, so rows do not
        // share one colour state and each keeps its own category colour.
        GradientDrawable circleBg = (GradientDrawable) ContextCompat.getDrawable(this.context, R.drawable.circle_black_bg);

        circleBg.mutate();

        circleBg.setColor(category.getColour().getColor());

        categoryViewHolder.iconView.setBackground(circleBg);

        // Any type other than exactly "Expense" is drawn with the income icon.
        if (category.getType().equals("Expense")) {
            // Text type 0 takes the black icon; any other text type takes the white icon.
            if (category.getColour().getTextType() == 0)
                categoryViewHolder.iconView.setImageResource(R.drawable.ic_expense_black_24dp);
            else
                categoryViewHolder.iconView.setImageResource(R.drawable.ic_expense_white_24dp);
        } else {
            // The income branch applies the same text-type rule as the expense branch above.
            if (category.getColour().getTextType() == 0)
                categoryViewHolder.iconView.setImageResource(R.drawable.ic_income_black_24dp);
            else
                categoryViewHolder.iconView.setImageResource(R.drawable.ic_income_white_24dp);
        }

        // Visibility is set in both cases because a recycled row may still show the star of the
        // item it held before.
        int favorite = category.getFavorite();

        // A favourite value of 1 shows the star.
        if (favorite == 1) {
            categoryViewHolder.favoriteView.setVisibility(View.VISIBLE);
        } else {
            categoryViewHolder.favoriteView.setVisibility(View.GONE);
        }

        return convertView;
    }

    class CategoryViewHolder {
        ImageView iconView;

        ImageView favoriteView;

        TextView nameView;
    }
}

/*
 * Loads the user's categories with their colours from the database and binds them into
 * RecyclerView rows, listing favourites before the rest. reloadAll replaces the whole list, while
 * removeAt and updateAt change one row and notify only the affected range. Each bound row gets a
 * click listener that hands the row's position and category to the hosting MainActivity, so the
 * context passed in must be that activity.
 */
package com.galmetia;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solvaria.DatabaseHandler;
import com.solvaria.Logger;
import com.galmetia.model.Category;
import com.galmetia.model.CategoryColour;

import java.util.ArrayList;

class CategoryRecyclerAdapter extends RecyclerView.Adapter<CategoryRecyclerAdapter.CategoryRecyclerViewHolder> {
    private final Context context;
    private final DatabaseHandler database;
    private final String tag = "CategoryRecyclerAdapter";
    private ArrayList<Category> categories;

    CategoryRecyclerAdapter(Context context) {
        this.context = context;
        this.database = new DatabaseHandler(context);

    }

    @Override
    public int getItemCount() {
        if (this.categories != null) {
            return this.categories.size();
        } else {
            return 0;
        }
    }

    @Override
    public CategoryRecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_cat, parent, false);
        return new CategoryRecyclerViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CategoryRecyclerViewHolder holder, int position) {
        Category category = this.categories.get(position);

        holder.nameView.setText(category.getName());

        GradientDrawable circleBg = (GradientDrawable) ContextCompat.getDrawable(this.context, R.drawable.circle_black_bg);

        // mutate detaches this drawable's state from others loaded from the same resource, so
        // colouring one row does not recolour the rest.
        circleBg.mutate();

        circleBg.setColor(category.getColour().getColor());

        holder.avatarView.setBackground(circleBg);

        if (category.getType().equals("Expense")) {
            if (category.getColour().getTextType() == 0)
                holder.avatarView.setImageResource(R.drawable.ic_expense_black_24dp);
            else
                holder.avatarView.setImageResource(R.drawable.ic_expense_white_24dp);
        } else {
            if (category.getColour().getTextType() == 0)
                holder.avatarView.setImageResource(R.drawable.ic_income_black_24dp);
            else
                holder.avatarView.setImageResource(R.drawable.ic_income_white_24dp);
        }

        int favorite = category.getFavorite();

        if (favorite == 1) {
            holder.favoriteView.setVisibility(View.VISIBLE);
        } else {
            holder.favoriteView.setVisibility(View.GONE);
        }

        // The listener captures the position at bind time, so rows must be rebound whenever
        // positions shift; see removeAt.
        holder.rootView.setOnClickListener(new CategoryClickListener(position));
    }

    void reloadAll() {
        try {
            // A new list is started before the query, so a failure part-way leaves only the
            // categories read so far rather than the old list.
            this.categories = new ArrayList<>();

            ArrayList<Category> others = new ArrayList<>();

            // Columns: 0 cat_id, 1 cat_name, 2 cat_type, 3 cat_count, 4 cat_color_id, 5
            // color_code, 6 color_text_type, 7 cat_is_fav.
            String query = "select cat_id, cat_name, cat_type, cat_count, cat_color_id, color.color_code, color.color_text_type," +
                    " cat_is_fav from category, color where category.cat_color_id=color.color_id AND cat_name !='Other expenses' and " +
                    "cat_name !='Other incomes' and cat_name !='Opening balance' order by cat_name COLLATE NOCASE";

            Cursor cursor = this.database.executeQuery(query);

            while (cursor.moveToNext()) {

                // Column 7 is cat_is_fav and is passed as the favourite value, so a value of 1 means
                // favourite.
                final Category category = new Category(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getInt(7));

                CategoryColour categoryColour = new CategoryColour(cursor.getString(5), cursor.getInt(6), cursor.getInt(4));

                category.setColour(categoryColour);

                // Favourites go first, the others are appended after them
                if (category.getFavorite() == 1) {
                    this.categories.add(category);
                } else {
                    others.add(category);
                }
            }
            cursor.close();

            // The query already sorts by name ignoring case, and each group keeps that order. For
            // bus (favourite), Apple and Car (favourite) the list becomes bus, Car, Apple.
            this.categories.addAll(others);

        } catch (Exception e) {
            Logger.logException("CategoryRecyclerAdapter reloadAll: ", e);

        }

        // This call sits outside the try, so the RecyclerView redraws even after a failed load.
        this.notifyDataSetChanged();

    }

    void removeAt(int position) {
        this.categories.remove(position);
        this.notifyItemRemoved(position);
        // Later rows are rebound because each listener holds its bind-time position; without this,
        // rows that moved up would still open the category one place further down.
        this.notifyItemRangeChanged(position, this.categories.size());
    }

    /**
     * Re-reads the name, type and colour of the category at this position by its id and notifies
     * only that row; the favourite flag and the list order stay as they were.
     */
    void updateAt(int position) {
        try {

            Category category = this.categories.get(position);

            // Column indices here differ from reloadAll: 0 name, 1 type, 2 count, 3 colour id, 4
            // colour code, 5 text type.
            String categoryQuery = "select cat_name, cat_type, cat_count, cat_color_id, color.color_code, " +
                    "color.color_text_type from category, color where category.cat_color_id=color.color_id AND cat_id="
                    + category.getId();

            Cursor categoryCursor = this.database.executeQuery(categoryQuery);

            // If the category row no longer exists, moveToNext returns false and the following
            // read throws; the catch logs it and the item keeps its old values.
            categoryCursor.moveToNext();

            category.setName(categoryCursor.getString(0));
            category.setType(categoryCursor.getString(1));

            CategoryColour categoryColour = new CategoryColour(categoryCursor.getString(4),
                    categoryCursor.getInt(5), categoryCursor.getInt(3));
            categoryCursor.close();

            category.setColour(categoryColour);

            this.notifyItemChanged(position);
        } catch (Exception e) {
            Logger.logException("CategoryRecyclerAdapterupdateAt: ", e);
        }
    }

    static class CategoryRecyclerViewHolder extends RecyclerView.ViewHolder {
        final ImageView avatarView;
        final ImageView favoriteView;
        final TextView nameView;
        final View rootView;

        CategoryRecyclerViewHolder(View view) {
            super(view);

            this.nameView = view.findViewById(R.id.textViewCatName);

            this.avatarView = view.findViewById(R.id.imageViewCatAvatar);

            this.favoriteView = view.findViewById(R.id.imageCatFavorite);

            this.rootView = view;

        }
    }


    private class CategoryClickListener implements View.OnClickListener {
        final int position;

        CategoryClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            // The category is looked up at click time from the current list, using the captured
            // position.
            Category category = CategoryRecyclerAdapter.this.categories.get(this.position);
            ((MainActivity) CategoryRecyclerAdapter.this.context).onCategoryItemClicked(view, this.position, category);
        }
    }
}

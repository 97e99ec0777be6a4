/*
 * Lists backups for either the phone-storage or the Drive fragment, chosen by which constructor
 * ran. Each row shows the backup name without its extension and any leading underscore, a "manual"
 * marker for underscored names, the modified date in the saved language, its size in KB, and a
 * "latest" badge for the selected item. Clicks go back to the owning fragment. removeAt moves the
 * selection to the next item when the selected one is removed.
 */
package com.galmetia;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solvaria.Logger;
import com.galmetia.managers.LanguageManager;
import com.galmetia.model.DriveBackup;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

class RestoreBackupRecyclerAdapter extends RecyclerView.Adapter {

    /**
     * Each constructor sets just one of these two fields, and the click listener uses whichever is
     * non-null.
     */
    private LocalBackupFragment phoneFragment = null;
    private DriveBackupFragment driveFragment = null;
    private final Context context;
    /**
     * The caller's list is stored as given, so removeAt also removes from the list the fragment
     * holds.
     */
    private final ArrayList<DriveBackup> backups;

    RestoreBackupRecyclerAdapter(Context context, DriveBackupFragment fragment, ArrayList<DriveBackup> backups) {
        this.context = context;
        this.backups = backups;
        this.driveFragment = fragment;
    }

    RestoreBackupRecyclerAdapter(Context context, LocalBackupFragment fragment, ArrayList<DriveBackup> backups) {
        this.context = context;
        this.backups = backups;
        this.phoneFragment = fragment;
    }

    @Override
    public int getItemCount() {
        return backups.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    public BackupViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the adapter's
        // context is used rather than the parent's.
        View itemView = LayoutInflater
                .from(context)
                .inflate(R.layout.item_backup, parent, false);
        return new BackupViewHolder(itemView);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BackupViewHolder) holder, position);
    }

    class BackupViewHolder extends RecyclerView.ViewHolder {

        final TextView nameView;
        final TextView dateView;
        final TextView sizeView;
        final TextView latestView;
        final TextView manualView;
        //Holds a reference to the root view of each row
        final View rootView;

        BackupViewHolder(View itemView) {
            super(itemView);
            this.nameView = itemView.findViewById(R.id.textViewBackupName);
            this.dateView = itemView.findViewById(R.id.textViewBackupDate);
            this.sizeView = itemView.findViewById(R.id.textViewBackupSize);
            this.latestView = itemView.findViewById(R.id.textViewBackupLatest);
            this.manualView = itemView.findViewById(R.id.textViewBackupManual);
            this.rootView = itemView;
        }
    }

    @SuppressLint("SetTextI18n")
    public void bindItem(final BackupViewHolder holder, final int position) {
        try {
            boolean isSelected;
            DriveBackup backup = backups.get(position);
            isSelected = backup.isSelected();

            // The selected flag drives the latest badge; removeAt hands the flag to the next item
            // when the selected one is removed.
            if (isSelected) {
                holder.latestView.setVisibility(View.VISIBLE);
            } else {
                holder.latestView.setVisibility(View.GONE);
            }

            // The display name is the stored name up to its last dot, for example "_mybackup.db"
            // is shown as "mybackup"; a name with no dot is shown whole.
            int nameEnd = backup.getName().contains(".") ? backup.getName().lastIndexOf(".") : backup.getName().length();
            if (backup.getName().startsWith("_")) { // Name starting with "_" means it manually saved by user.
                holder.manualView.setVisibility(View.VISIBLE);
                // The extension is cut off first and the underscore dropped after, so nameEnd
                // always indexes the full stored name.
                holder.nameView.setText(backup.getName().substring(0, nameEnd).substring(1));
            } else {
                holder.manualView.setVisibility(View.GONE);
                holder.nameView.setText(backup.getName().substring(0, nameEnd));
            }

            // The listener holds this bind-time position and looks the backup up again on click.
            holder.rootView.setOnClickListener(new BackupClickListener(position));

            final String timePattern = "dd MMM yyyy hh:mm aa";
            String language = LanguageManager.getSavedLanguage(context);
            // Day, short month, year and 12-hour time with a marker, with month names and the
            // marker taken from the saved language.
            final String itemTime = new SimpleDateFormat(timePattern, new Locale(language)).format(backup.getModifiedDate());
            holder.dateView.setText(itemTime);
            holder.sizeView.setText(backup.getSize() / 1024 + " KB");
        } catch (Exception e) {
            // A failure is logged and the row is left as it is, so views not yet set still show
            // the recycled holder's previous backup.
            Logger.logException("RestoreBackupRecyclerAdapter " + "onBindViewHolder:", e);
        }
    }

    /**
     * If the removed item is selected and not last, the item after it, which moves into this
     * position, takes the selection; removing a selected last item leaves none selected.
     */
    void removeAt(int position) {
        if (backups.get(position).isSelected()) {
            if ((position + 1) != backups.size()) {
                backups.get(position + 1).setSelected(true);
            }
        }

        backups.remove(position);
        this.notifyItemRemoved(position);
        // Rows from position onward are rebound so their click listeners hold their new positions.
        this.notifyItemRangeChanged(position, backups.size());
    }

    private class BackupClickListener implements View.OnClickListener {
        final int position;

        BackupClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            DriveBackup backup = backups.get(position);
            // Phone rows go to onBackupItemClicked and Drive rows to showBackupActionDialog; each
            // constructor sets one fragment, so only that one is called.
            if (phoneFragment != null) {
                phoneFragment.onBackupItemClicked(view, position, backup);
            }
            if (driveFragment != null) {
                driveFragment.showBackupActionDialog(view, position, backup);
            }
        }
    }
}

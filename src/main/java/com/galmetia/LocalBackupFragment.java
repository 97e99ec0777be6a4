/*
 * Lists backup files with the .monitobk extension from the backups folder under AppStorage's root
 * path, newest first, and lets the user restore or delete one. loadBackups scans the folder and
 * hands the list to a RestoreBackupRecyclerAdapter that also receives this fragment;
 * onBackupItemClicked opens an action list, and each choice opens a ConfirmDialog whose positive
 * button runs restoreBackup or deleteBackup. A successful restore returns to MainActivity with a
 * status message, a successful delete removes the row by position, and a swipe reruns the scan.
 */
package com.galmetia;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.solvaria.Logger;
import com.galmetia.managers.DatabaseRestorer;
import com.galmetia.model.DriveBackup;
import com.galmetia.utils.AppHelpers;
import com.galmetia.utils.AppStorage;
import com.galmetia.utils.ConfirmDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

public class LocalBackupFragment extends android.support.v4.app.Fragment {

    private RecyclerView backupList;
    /**
     * Assigned only when the scan finds at least one backup; deleteBackup then removes rows
     * through it.
     */
    private RestoreBackupRecyclerAdapter adapter;
    /**
     * rootView anchors every Snackbar; noBackupLayout is the empty-state view swapped with the
     * list.
     */
    private View rootView, noBackupLayout;
    private SwipeRefreshLayout swipeRefresh;



    /**
     * Arguments are reversed so newer files sort first: with f1 modified at 100 and f2 at 200,
     * comparing 200 to 100 is positive, placing f2 ahead.
     */
    private static int compareByModified(File f1, File f2) {
        return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_local_backup, container, false);

        noBackupLayout = rootView.findViewById(R.id.layoutNoBackupOnPhone);
        backupList = rootView.findViewById(R.id.listBackups);
        swipeRefresh = rootView.findViewById(R.id.layoutSwipeToRefreshLocalBackup);
        // A pull reruns the scan; loadBackups clears the spinner in its finally block.
        swipeRefresh.setOnRefreshListener(this::loadBackups);

        loadBackups();
        return rootView;
    }

    /**
     * pos is the adapter row later passed to removeAt, and backup carries the full file path used
     * by both actions.
     */
    public void onBackupItemClicked (View view, int pos, DriveBackup backup) {
        try {
            Dialog dialog = new Dialog(getActivity());
            AppHelpers.setDialogAttributes(dialog);
            dialog.setContentView(R.layout.layout_listview);

            TextView title = dialog.findViewById(R.id.textListViewTitle);
            title.setText(R.string.choose_action);

            ListView list = dialog.findViewById(R.id.listView);
            String[] actions = new String[]{getString(R.string.restore_backup), getString(R.string.delete_backup)};
            ArrayAdapter actionsAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_list_item_1, android.R.id.text1, actions);
            list.setAdapter(actionsAdapter);

            list.setOnItemClickListener((adapterView, itemView, itemPosition, id) -> {
                try {
                    // The action is matched by its label text against the same string resources
                    // used to build the list, not by position.
                    String actionSelected = list.getItemAtPosition(itemPosition).toString();

                    if (actionSelected.equals(getString(R.string.restore_backup))) {

                        ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), true);
                        confirmDialog.setTitle(R.string.restore_backup).setMessage(R.string.restoring_will_erase_data).setPositiveButtonText(R.string.restore).show();
                        confirmDialog.setPositiveClickListener(v -> restoreBackup(backup, confirmDialog, v));
                        confirmDialog.setNegativeClickListener(v -> cancelRestore(confirmDialog, v));
                    }

                    if (actionSelected.equals(getString(R.string.delete_backup))) {
                        ConfirmDialog confirmDialog = new ConfirmDialog(getActivity(), true);
                        confirmDialog.setTitle(R.string.delete_backup).setMessage(R.string.backup_will_be_deleted).setPositiveButtonText(R.string.delete).setIcon(R.drawable.round_delete_white_18).show();
                        confirmDialog.setPositiveClickListener(v -> deleteBackup(backup, confirmDialog, pos, v));
                        confirmDialog.setNegativeClickListener(v -> cancelDelete(confirmDialog, v));
                    }

                    // The action list closes as soon as a choice is made; the confirmation dialog
                    // stays open on its own.
                    dialog.dismiss();
                } catch (Exception e) {
                Logger.logException("LocalBackupFragmentonBackupItemClicked.onItemClick ", e);
                }
            });
        } catch (Exception exception) {
            Logger.logException("LocalBackupFragment onBackupItemClicked: ", exception);
        }
    }

    /**
     * Deletion is only tried when external storage is readable; otherwise deleted stays false and
     * the failure message is shown. The confirmation closes before the outcome is reported.
     */
    private void deleteBackup(DriveBackup backup, ConfirmDialog confirmDialog, int pos, View view) {
        try {
            boolean deleted = false;
            File storage = Environment.getExternalStorageDirectory();
            if (storage.canRead())
                deleted =new File(backup.getLocation()).delete();

            confirmDialog.dismiss();

            if (deleted) {
                Snackbar.make(rootView, R.string.backup_deleted_successfully, Snackbar.LENGTH_LONG).show();
                // Removing the row by its position keeps the list in step without rescanning the
                // folder.
                adapter.removeAt(pos);
            }
            else
                Snackbar.make(rootView, R.string.error_backup_delete_failed, Snackbar.LENGTH_LONG).show();

        } catch (Exception e) {
            Logger.logException("LocalBackupFragment buttonOK.setOnClickListener:", e);
        }
    }

    private void restoreBackup(DriveBackup backup, ConfirmDialog confirmDialog, View view) {
        try {
            File backupFile = new File(backup.getLocation());
            DatabaseRestorer restorer = new DatabaseRestorer(getActivity());
            // The restorer's boolean result decides between leaving for MainActivity and showing
            // the failure message.
            boolean dbRestored = restorer.restoreFromFile(backupFile);

            confirmDialog.dismiss();

            if (dbRestored)
                returnToMain(getString(R.string.backup_restored_successfully));
            else
                Snackbar.make(rootView, R.string.error_restore_failed, Snackbar.LENGTH_LONG).show();
            
        } catch (Exception e) {
            Logger.logException("LocalBackupFragment buttonOK.setOnClickListener:", e);
        }
    }

    /**
     * Only closes the confirmation; the backup file and the list are left as they were.
     */
    private static void cancelDelete(ConfirmDialog confirmDialog, View v) {
        confirmDialog.dismiss();
    }

    /**
     * Only closes the confirmation; no restore is started.
     */
    private static void cancelRestore(ConfirmDialog confirmDialog, View v) {
        confirmDialog.dismiss();
    }

    private void returnToMain(String backupStatus) {
        Intent intent = new Intent(getActivity(), MainActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity in the task to the front,
        // closing activities above it, and this activity is finished afterwards as well.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The status extra is attached only for a non-empty message, so MainActivity gets no
        // restore text otherwise.
        if (backupStatus != null && !backupStatus.isEmpty()) {
            intent.putExtra("ExtraRestoreSuccessText", backupStatus);
        }
        startActivity(intent);
        getActivity().finish();
    }

    private void loadBackups() {
        try {
            ArrayList<DriveBackup> backups = new ArrayList<>();
            File backupDir = new File(AppStorage.getRootPath() + "/backups/");

            // When the folder is missing, neither view's visibility is changed and both keep their
            // layout defaults.
            if (backupDir.exists()) {
                File[] files = backupDir.listFiles();

                Arrays.sort(files, (f1, f2) -> LocalBackupFragment.compareByModified(f1, f2));

                for (File file : files) {
                    String itemName = file.getName();
                    String fileExtension = "";
                    int dotIndex = itemName.lastIndexOf('.');
                    // dotIndex must be above 0, so a name made only of a leading dot and extension
                    // has no extension and is skipped; for "data.monitobk" the index is 4, giving
                    // ".monitobk". The match below is exact and case-sensitive.
                    if (dotIndex > 0) {
                        fileExtension = itemName.substring(dotIndex);
                    }

                    if (fileExtension.equals(".monitobk")) {
                        DriveBackup backup = new DriveBackup();
                        // The name holds the bare file name and the location the full path;
                        // deleteBackup and restoreBackup rely on the path.
                        backup.setName(file.getName());
                        backup.setLocation(file.getPath());
                        backup.setModifiedDate(new Date(file.lastModified()));
                        backup.setSize(file.length());

                        backups.add(backup);
                    }
                }
                // With no matching files the empty layout replaces the list, leaving any earlier
                // adapter in place but hidden.
                if (backups.size() > 0) {
                    noBackupLayout.setVisibility(View.GONE);
                    backupList.setVisibility(View.VISIBLE);
                    Snackbar.make(rootView, R.string.local_backups_are_automatically_synced, Snackbar.LENGTH_LONG).show();

                    // After the newest-first sort, the first entry is the most recent backup, and
                    // that one is marked selected.
                    backups.get(0).setSelected(true);
                    backupList.setHasFixedSize(true);

                    LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                    backupList.setLayoutManager(layoutManager);

                    adapter = new RestoreBackupRecyclerAdapter(getActivity(), this, backups);

                    backupList.setAdapter(adapter);

                } else {
                    noBackupLayout.setVisibility(View.VISIBLE);
                    backupList.setVisibility(View.GONE);
                }
            }

        } catch (Exception exception) {
            Logger.logException("LocalBackupFragment loadAndPopulateData:", exception);
        } finally {
            // Runs on success and on failure, so a pull-to-refresh spinner never stays on.
            if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);
        }
    }
}

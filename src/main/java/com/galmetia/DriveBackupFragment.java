/*
 * Shows the Drive backups of the signed-in account and lets the user restore or delete one. On
 * creation it reuses the last signed-in account if it has Drive scopes; otherwise it shows a
 * sign-in view whose button starts the Google sign-in intent handled in onActivityResult. Loading
 * is a chain of callbacks on a fresh GDriveBackupManager: startSync, then checkMonitoFolder, then
 * checkBackupsFolder, then fetchBackupList, which ends in onBackupListReceived. Each step sets the
 * listener for the next before calling it. The account and driveClient fields are shared by every
 * step, and showViewState decides which of three views is visible.
 */
package com.galmetia;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solvaria.Logger;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResourceClient;
import com.galmetia.managers.GDriveBackupManager;
import com.galmetia.model.DriveBackup;
import com.galmetia.utils.AppHelpers;
import com.galmetia.utils.ConfirmDialog;

import java.util.ArrayList;

/**
 * Implements BackupListListener so that the fragment itself can be passed to setBackupListListener
 * as the final step of the loading chain.
 */
public class DriveBackupFragment extends Fragment implements GDriveBackupManager.BackupListListener {

    private final String TAG = "DriveBackupFragment";
    private Button linkDriveButton;
    private GoogleSignInAccount account;
    /**
     * Set in onCreateView when the saved account has Drive scopes, or after a successful sign-in.
     * Every folder check, restore and delete call uses this client.
     */
    private DriveResourceClient driveClient;
    private ProgressBar signInProgress, filesProgress;
    private View rootView, notLinkedView, noFilesView;
    private RecyclerView backupList;
    /**
     * Replaced each time a non-empty list arrives. Delete uses the positions from this adapter to
     * remove rows.
     */
    private RestoreBackupRecyclerAdapter backupAdapter;
    private SwipeRefreshLayout swipeRefresh;

    private final View.OnClickListener linkClickListener = view -> {
        startSignIn(view);
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_drive_backup, container, false);

        notLinkedView = rootView.findViewById(R.id.layoutDriveNotLinked);
        noFilesView = rootView.findViewById(R.id.layoutNoFilesOnDrive);
        backupList = rootView.findViewById(R.id.listDriveBackups);

        signInProgress = rootView.findViewById(R.id.progressBarSignIn);
        filesProgress = rootView.findViewById(R.id.progressBarGettingFiles);
        swipeRefresh = rootView.findViewById(R.id.layoutSwipeToRefreshDriveBackup);
        swipeRefresh.setOnRefreshListener(() -> {
            connectDrive();
        });

        linkDriveButton = rootView.findViewById(R.id.buttonLinkDrive);
        linkDriveButton.setOnClickListener(linkClickListener);

        // The cached account decides which view is shown first, before any network call is made.
        account = GoogleSignIn.getLastSignedInAccount(getActivity());

        if (GDriveBackupManager.hasDriveScopes(account)) {
            // NO_FILES is shown with the files spinner visible as a placeholder until the loading
            // chain swaps in the list or ends loading.
            showViewState(ViewState.NO_FILES);
            driveClient = Drive.getDriveResourceClient(getActivity(), account);
            filesProgress.setVisibility(View.VISIBLE);
            connectDrive();
        } else {
            showViewState(ViewState.SIGN_IN);
        }
        return rootView;
    }

    private void startSignIn(View view) {

        // Asks for both the file scope and the app folder scope. hasDriveScopes is the check
        // applied to the resulting account elsewhere in this class.
        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestScopes(Drive.SCOPE_FILE)
                .requestScopes(Drive.SCOPE_APPFOLDER)
                .build();

        Intent intent = GoogleSignIn.getClient(getActivity(), signInOptions).getSignInIntent();
        // Request code 0 is the only code handled in onActivityResult.
        startActivityForResult(intent, 0);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 0:
                if (resultCode == Activity.RESULT_OK) {
                    if (GoogleSignIn.getSignedInAccountFromIntent(data).isSuccessful()) {
                        // The spinner replaces the link button while the chain started below runs.
                        // showViewState(SIGN_IN) makes the button visible again.
                        signInProgress.setVisibility(View.VISIBLE);
                        linkDriveButton.setVisibility(View.GONE);

                        // The account is read again here so that connectDrive and the client use
                        // the newly granted scopes.
                        account = GoogleSignIn.getLastSignedInAccount(getActivity());
                        driveClient = Drive.getDriveResourceClient(getActivity(), account);

                        // Drive is loaded only when scheduling the periodic upload returns true.
                        // Otherwise the sign-in spinner set above stays visible.
                        if (GDriveBackupManager.schedulePeriodicUpload(getActivity())) {
                            connectDrive();
                        }

                    } else {
                        Snackbar.make(rootView, R.string.sign_in_failed, Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    Snackbar.make(rootView, R.string.sign_in_failed, Snackbar.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Called on creation, on swipe-to-refresh and after sign-in. Each call builds a new manager,
     * so the listeners never carry over between runs.
     */
    private void connectDrive() {
        if (GDriveBackupManager.hasDriveScopes(account)) {
            GDriveBackupManager gDriveBackupManager = new GDriveBackupManager(getActivity());

            // The sync result is passed on together with this manager instance so the next steps
            // keep using it.
            gDriveBackupManager.setSyncListener((success, message, errorCode) -> {
                onSyncCompleted(gDriveBackupManager, success, message, errorCode);
            });
            gDriveBackupManager.startSync(account);
        } else {
            hideLoading();
            Snackbar.make(rootView, R.string.no_account_linked, Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onBackupListReceived(ArrayList<DriveBackup> driveBackups) {
        try {
            if (driveBackups != null && driveBackups.size() > 0) {
                showViewState(ViewState.SHOW_LIST);
                backupList.setHasFixedSize(true);
                backupList.setLayoutManager(new LinearLayoutManager(getActivity()));
                backupAdapter = new RestoreBackupRecyclerAdapter(getActivity(), this, driveBackups);
                backupList.setAdapter(backupAdapter);
            } else {
                showViewState(ViewState.NO_FILES);
            }
        } finally {
            // The finally block ensures the spinners and the refresh indicator stop even if
            // setting up the list throws.
            hideLoading();
        }
    }

    private void onSyncCompleted(GDriveBackupManager gDriveBackupManager, boolean success, String message, int errorCode) {

        // On success the chain continues by looking for the app's top-level folder on Drive.
        if (success) {
            gDriveBackupManager.setMonitoFolderListener((folderCount, id) -> {
                onMonitoFolderChecked(gDriveBackupManager, folderCount, id);
            });
            gDriveBackupManager.checkMonitoFolder(driveClient);
        } else {
            // a sign-in required error sends the user back to the sign in view
            if (errorCode == CommonStatusCodes.SIGN_IN_REQUIRED) {
                showViewState(ViewState.SIGN_IN);
            }
            hideLoading();
            Snackbar.make(rootView, message, Snackbar.LENGTH_LONG).show();
        }
    }

    private void onMonitoFolderChecked(GDriveBackupManager gDriveBackupManager, int folderCount, DriveId monitoFolderId) {
        switch (folderCount) {
            // A count of 1 moves on to the backups folder. Any other count ends in the no-files
            // state.
            case 1:
                gDriveBackupManager.setBackupsFolderListener((backupsFolderCount, backupsFolderId) -> {
                    onBackupsFolderChecked(gDriveBackupManager, backupsFolderCount, backupsFolderId);
                });
                // The DriveId of the single folder found is turned into a folder so the backups
                // folder can be searched inside it.
                gDriveBackupManager.checkBackupsFolder(driveClient, monitoFolderId.asDriveFolder());
                break;
            default:
                onBackupListReceived(null);
                break;
        }
    }

    private void onBackupsFolderChecked(GDriveBackupManager gDriveBackupManager, int folderCount, DriveId backupsFolderId) {
        switch (folderCount) {
            case 1:
                // The fragment becomes the receiver, so onBackupListReceived ends the chain with
                // the files found in the backups folder.
                gDriveBackupManager.setBackupListListener(this);
                gDriveBackupManager.fetchBackupList(driveClient, backupsFolderId);
                break;
            // A count of 0 shows the no-files state. Other unknown values are ignored, which leaves
            // the spinners showing.
            case 0:
                onBackupListReceived(null);
                break;
            default:
                break;
        }
    }

    /**
     * setDialogAttributes shows the dialog; choosing an action opens its confirm dialog.
     */
    public void showBackupActionDialog(View view, int position, final DriveBackup backup) {
        try {
            Dialog dialog = new Dialog(getActivity());
            AppHelpers.setDialogAttributes(dialog);
            dialog.setContentView(R.layout.layout_listview);

            final TextView textTitle = dialog.findViewById(R.id.textListViewTitle);
            textTitle.setText(R.string.choose_action);
            final ListView listActions = dialog.findViewById(R.id.listView);

            // onBackupActionSelected compares the chosen text against these same string resources,
            // so the labels and the checks have to stay in step.
            String[] actions = {getString(R.string.restore_backup), getString(R.string.delete_backup)};

            ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(getActivity(),
                    android.R.layout.simple_list_item_1, android.R.id.text1, actions);
            listActions.setAdapter(arrayAdapter);

            // The backup and its adapter position are captured so that the chosen action works on
            // this row.
            listActions.setOnItemClickListener((parent, itemView, pos, id) -> {
                onBackupActionSelected(listActions, backup, position, dialog, parent, itemView, pos, id);
            });

        } catch (Exception e) {
            Logger.logException("DriveBackupFragment onBackupItemClicked: ", e);
        }
    }

    /**
     * Only one of the two branches can match the selected label. The list dialog is dismissed
     * after the chosen confirm dialog has been shown.
     */
    private void onBackupActionSelected(ListView listActions, DriveBackup backup, int position, Dialog dialog, AdapterView<?> adapterView, View itemView, int pos, long id) {
        try {
            String selectedItem = listActions.getItemAtPosition(pos).toString();
            if (selectedItem.equals(getString(R.string.restore_backup))) {
                ConfirmDialog restoreDialog = new ConfirmDialog(getActivity(), true);

                restoreDialog.setTitle(R.string.restore_backup).setMessage(R.string.restoring_will_erase_data)
                        .setPositiveButtonText(R.string.restore).show();

                // The restore starts only from the confirm dialog's positive button; the negative
                // button just closes the dialog.
                restoreDialog.setPositiveClickListener(view -> {
                    startRestore(restoreDialog, backup, view);
                });
                restoreDialog.setNegativeClickListener(view -> {
                    closeDialog(restoreDialog, view);
                });
            }
            if (selectedItem.equals(getString(R.string.delete_backup))) {
                // open a confirmation dialog, in case if it is accidentally chosen
                ConfirmDialog deleteDialog = new ConfirmDialog(getActivity(), true);
                deleteDialog.setTitle(R.string.delete_backup).setMessage(R.string.backup_will_be_deleted)
                        .setPositiveButtonText(R.string.delete).setIcon(R.drawable.round_delete_white_18).show();

                // The position is passed through to onBackupDeleted so the matching adapter row
                // can be removed once Drive reports success.
                deleteDialog.setPositiveClickListener(view -> deleteBackupFile(backup, deleteDialog, position, view));
                deleteDialog.setNegativeClickListener(view -> dismissDialog(deleteDialog, view));
            }
            dialog.dismiss();
        } catch (Exception e) {
            Logger.logException("DriveBackupFragmentonBackupItemClicked.onItemClick ", e);
        }
    }

    private void startRestore(ConfirmDialog restoreDialog, DriveBackup backup, View view) {
        try {
            GDriveBackupManager gDriveBackupManager = new GDriveBackupManager(getActivity());
            gDriveBackupManager.setRestoreListener((restored) -> {
                onRestoreFinished(restoreDialog, restored);
            });
            // The backup file is located by its parent folder, name and modified date. The restore
            // listener then reports whether the restore succeeded.
            gDriveBackupManager.findBackupFile(driveClient, backup.getFolderId().asDriveFolder(), backup.getName(), backup.getModifiedDate());
        } catch (Exception e) {
            Logger.logException("DriveBackupFragment buttonOK.setOnClickListener:", e);
        }
    }

    /**
     * The confirm dialog is closed before the result is shown either way.
     */
    private void onRestoreFinished(ConfirmDialog restoreDialog, boolean restored) {
        restoreDialog.dismiss();
        if (restored) {
            ((RestoreBackupActivity) getActivity()).onBackupRestored(getString(R.string.backup_restored_successfully));
        } else {
            Snackbar.make(rootView, getString(R.string.error_restore_failed), Snackbar.LENGTH_LONG).show();
        }
    }

    private static void closeDialog(ConfirmDialog restoreDialog, View view) {
        restoreDialog.dismiss();
    }

    private static void dismissDialog(ConfirmDialog confirmDialog, View view) {
        confirmDialog.dismiss();
    }

    /**
     * The adapter row is removed only when result is true. A failure leaves the list as it was and
     * shows an error.
     */
    private void onBackupDeleted(ConfirmDialog confirmDialog, int position, boolean result) {
        confirmDialog.dismiss();
        if(result) {
            backupAdapter.removeAt(position);
            Snackbar.make(rootView, R.string.backup_deleted_successfully, Snackbar.LENGTH_LONG).show();
        }
        else {
            Snackbar.make(rootView, R.string.error_backup_delete_failed, Snackbar.LENGTH_LONG).show();
        }
    }

    private void deleteBackupFile(DriveBackup backup, ConfirmDialog confirmDialog, int position, View view) {
        try {
            // The scope check is repeated here because the account can be missing the Drive scopes
            // by the time the user confirms.
            if (GDriveBackupManager.hasDriveScopes(account)) {
                GDriveBackupManager gDriveBackupManager = new GDriveBackupManager(getActivity());
                // The location holds the encoded DriveId of the backup file.
                DriveId backupId = DriveId.decodeFromString(backup.getLocation());
                gDriveBackupManager.setDeleteFileListener((deleted) -> {
                    onBackupDeleted(confirmDialog, position, deleted);
                });
                // The listener set above receives whether the file was deleted and passes that
                // result to onBackupDeleted.
                gDriveBackupManager.deleteFile(driveClient, backupId);
            } else {
                Snackbar.make(rootView, R.string.no_account_linked, Snackbar.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Logger.logException("DriveBackupFragment buttonOK.setOnClickListener:", e);
        }
    }

    /**
     * Used at the end of every loading path to clear both spinners and the swipe-refresh
     * indicator.
     */
    private void hideLoading() {
        filesProgress.setVisibility(View.GONE);
        signInProgress.setVisibility(View.GONE);
        try {
            if (swipeRefresh.isRefreshing())
                swipeRefresh.setRefreshing(false);
        } catch (NullPointerException ignored) {

        }
    }

    /**
     * Each state makes exactly one of the three content views visible. Refresh is disabled in
     * SIGN_IN, where connectDrive would only report that no account is linked.
     */
    private void showViewState(ViewState state) {
        switch (state) {
            case SIGN_IN:
                backupList.setVisibility(View.GONE);
                noFilesView.setVisibility(View.GONE);
                notLinkedView.setVisibility(View.VISIBLE);
                // A sign-in in this screen hid the link button, so it is shown again.
                linkDriveButton.setVisibility(View.VISIBLE);
                swipeRefresh.setEnabled(false);
                break;
            case NO_FILES:
                backupList.setVisibility(View.GONE);
                notLinkedView.setVisibility(View.GONE);
                noFilesView.setVisibility(View.VISIBLE);
                swipeRefresh.setEnabled(true);
                break;
            case SHOW_LIST:
                noFilesView.setVisibility(View.GONE);
                notLinkedView.setVisibility(View.GONE);
                backupList.setVisibility(View.VISIBLE);
                swipeRefresh.setEnabled(true);
                break;
        }
    }

    /**
     * The three screens the fragment can show: sign in, no backups found, and the backup list.
     */
    private enum ViewState {
        SIGN_IN,
        NO_FILES,
        SHOW_LIST
    }
}

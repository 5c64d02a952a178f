/*
 * Runs the runtime-permission flow for any activity that extends it. On every start it compares
 * the Permission set from PermissionFactory against what has been granted. If anything is missing,
 * it shows either an explanation dialog or a toast. Two static flags, shared by every instance for
 * the life of the process, decide which of these appears. Results from the system are routed to
 * onPermissionGranted and onPermissionRejected, and rejecting a required permission finishes the
 * activity.
 */
package com.quarolin.lite.permissionaware;

import static android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS;
import static android.widget.Toast.LENGTH_SHORT;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quarolin.lite.R;
import com.quarolin.lite.activity.BaseActivity;
import com.quarolin.lite.fragments.dialogs.BaseDialogFragment;
import com.quarolin.lite.fragments.dialogs.BaseDialogFragment.OnCancelListener;
import com.quarolin.lite.fragments.dialogs.BaseDialogFragment.OnDismissListener;

import java.util.ArrayList;
import java.util.List;

abstract public class PermissionAwareActivity extends BaseActivity implements PermissionAware {

    /**
     * Set after the first explanation dialog and never cleared in this class, so each later check
     * in the process falls through to the toast branches.
     */
    private static boolean rationaleDialogShown;

    /**
     * Becomes true only when a toast was shown while every required permission was already held.
     */
    private static boolean rationaleToastShown;

    @Override
    public Permission getPermissions() {
        // Returns the factory's cached instance, so every call and every subclass sees the same
        // arrays and message map.
        return PermissionFactory.createPermissions(this);
    }

    /**
     * Missing names keep the order of getAllPermissions, with required names first.
     */
    public List<String> getMissingPermissions() {
        List<String> missingPermissions = new ArrayList<>();
        for (String permission : getPermissions().getAllPermissions()) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(permission);
            }
        }

        return missingPermissions;
    }

    @Override
    public boolean hasAllPermissions() {
        return getMissingPermissions().isEmpty();
    }

    @Override
    public boolean hasRequiredPermissions() {
        // Returns true when nothing is missing, or when only optional permissions are missing.
        for (String permission : getMissingPermissions()) {
            if (isRequiredPermission(permission)) {
                return false;
            }
        }

        return true;
    }

    private void requestPermission(Permission permissions) {
        ActivityCompat.requestPermissions(this, permissions.getAllPermissions(), permissions.getRequestCode());
    }

    public void checkForPermissions() {
        Permission permissions = getPermissions();

        List<String> missingPermissions = getMissingPermissions();
        if (!missingPermissions.isEmpty()) {
            // Leaves the title empty for a single missing permission and uses the heading string
            // for two or more.
            String title = missingPermissions.size() == 1 ? "" : getString(R.string.missing_permissions_title);
            StringBuilder message = new StringBuilder();
            boolean displayAppSettingsDialog = false;
            int nrP = 0;
            StringBuilder mandatoryMessage = new StringBuilder();
            int nrMP = 0;

            // Builds two texts. The first holds every missing permission's explanation. The second
            // holds only the required ones. In both, entries are separated by blank lines.
            for (String permission : missingPermissions) {
                if (nrP > 0) {
                    message.append("\n\n");
                }
                message.append(permissions.getExplanationMsgs().get(permission));
                nrP++;

                if (isRequiredPermission(permission)) {
                    if (nrMP > 0) {
                        mandatoryMessage.append("\n\n");
                    }
                    mandatoryMessage.append(permissions.getExplanationMsgs().get(permission));
                    nrMP++;
                }

                // If the system reports that a rationale should be shown for any missing
                // permission, the dialog's dismiss action opens the app settings instead of asking
                // again.
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                    displayAppSettingsDialog = true;
                }
            }

            if (message.length() > 0) {
                // Later passes in the process show a toast. While a required permission is still
                // missing, the toast flag stays false, so each such pass lands in the else branch
                // and shows the full explanation toast.
                if (rationaleDialogShown) {
                    if (rationaleToastShown) {
                        if (hasRequiredPermissions()) {
                            onPermissionGranted("");
                        }
                        else {
                            showPermissionToast(mandatoryMessage.toString());
                        }
                    }
                    else {
                        showPermissionToast(message.toString());
                        if (hasRequiredPermissions()) {
                            rationaleToastShown = true;
                            onPermissionGranted("");
                        }
                    }
                }
                else {
                    // On the first pass in the process, one dialog is shown. The flag is set
                    // regardless of which listener the dialog uses.
                    if (displayAppSettingsDialog) {
                        showPermissionDialog(permissions, title, message.toString(), getShowSettingsDismissListener());
                    }
                    else {
                        showPermissionDialog(permissions, title, message.toString(), getRequestPermissionDismissListener(permissions));
                    }

                    rationaleDialogShown = true;
                }
            }
        }
    }

    private OnDismissListener getRequestPermissionDismissListener(final Permission permission) {
        return new BaseDialogFragment.OnDismissListener() {
            @Override
            public void onDialogDismiss(int dialogId, int buttonClicked) {
                // Only the positive button triggers the system request. Any dismissal, however,
                // still reports a grant if the required permissions are held, for example when
                // only the optional one is missing.
                if (buttonClicked == DialogInterface.BUTTON_POSITIVE) {
                    requestPermission(permission);
                }

                if (hasRequiredPermissions()) {
                    onPermissionGranted("");
                }
            }
        };
    }

    private OnDismissListener getShowSettingsDismissListener() {
        OnDismissListener dismissListener = new BaseDialogFragment.OnDismissListener() {
            @Override
            public void onDialogDismiss(int dialogId, int buttonClicked) {
                // Opens this app's settings page whichever button was clicked. onStart runs again
                // when the user returns, so the check repeats.
                Intent settingsIntent = new Intent(ACTION_APPLICATION_DETAILS_SETTINGS);
                settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri uri = Uri.fromParts("package", getPackageName(), null);
                settingsIntent.setData(uri);
                startActivity(settingsIntent);

                if (hasRequiredPermissions()) {
                    onPermissionGranted("");
                }
            }
        };

        return dismissListener;
    }

    protected void showPermissionDialog(Permission permission, String title, String message, OnDismissListener dismissListener) {
        // A cancel reports a rejection, while a dismissal goes to the listener the caller
        // supplied.
        BaseDialogFragment dialog = showInfoDialog(title, message);
        dialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onDialogCancel(int dialogId) {
                onPermissionRejected("");
            }
        });
        dialog.setOnDismisListener(dismissListener);
    }

    protected void showPermissionToast(String message) {
        Toast toast = Toast.makeText(this, message, LENGTH_SHORT);
        toast.show();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Runs on every start, so permissions changed in settings or elsewhere are picked up when
        // the activity comes back.
        if (!hasAllPermissions()) {
            checkForPermissions();
        }
        else {
            onPermissionGranted("");
        }
    }

    @Override
    public boolean isRequiredPermission(String permission) {
        Permission permissions = getPermissions();
        return permissions.isRequiredPermission(permission);
    }

    @Override
    public boolean isOptionalPermission(String permission) {
        Permission permissions = getPermissions();
        return permissions.isOptionalPermission(permission);
    }

    @Override
    @CallSuper
    public void onPermissionRejected(String permission) {
        // Only a required permission closes the activity. A rejected optional permission is
        // ignored here. @CallSuper makes subclasses keep this behaviour.
        if (isRequiredPermission(permission)) {
            Toast.makeText(this, R.string.permission_rejected_default_message, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        Permission appPermissions = getPermissions();
        // Results for other request codes are dropped. Each permissions[i] is paired with
        // grantResults[i], and an empty result array produces no callbacks.
        if (requestCode == appPermissions.getRequestCode()) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    onPermissionGranted(permissions[i]);
                }
                else {
                    onPermissionRejected(permissions[i]);
                }
            }
        }
    }

}

/*
 * Builds the app's single Permission set for the running Android version and caches it in a static
 * field for the rest of the process. On API 33 and above, reading media images is required and
 * posting notifications is optional. On API 29 to 32, reading external storage is required. Below
 * that, writing external storage is required. Explanation texts come from the first context passed
 * in.
 */
package com.quarolin.lite.permissionaware;

import android.Manifest;
import android.content.Context;
import android.os.Build;

import com.quarolin.lite.R;

import java.util.HashMap;
import java.util.Map;

public class PermissionFactory {

    /**
     * Filled on the first createPermissions call and returned from then on. Nothing in this class
     * clears it.
     */
    private static Permission permissions;

    /**
     * Build the explanation message shown for each permission.
     */
    private static Map<String,String> getPermissionExplanationMsgs(Context context) {
        // Keys cover every permission that any version branch can return, so the activity finds a
        // text for each missing name. The two storage entries are added on every version.
        Map<String,String> explanationMsgs = new HashMap<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            explanationMsgs.put(Manifest.permission.POST_NOTIFICATIONS, context.getString(R.string.err_no_notifications_permission));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            explanationMsgs.put(Manifest.permission.READ_MEDIA_IMAGES, context.getString(R.string.err_upload_no_permission));
        }
        explanationMsgs.put(Manifest.permission.READ_EXTERNAL_STORAGE, context.getString(R.string.err_upload_no_permission));
        explanationMsgs.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, context.getString(R.string.err_upload_no_permission));

        return explanationMsgs;
    }

    /**
     * Create (once) the required and optional permissions based on the Android OS version.
     */
    public static Permission createPermissions(Context context) {
        if (permissions != null) {
            return permissions;
        }

        String[] requiredPermissions;
        String[] optionalPermissions;

        // For example, a device on API 30 skips the first test and takes the Q branch. It gets
        // required {READ_EXTERNAL_STORAGE}, no optional permissions, and a combined array of just
        // that one name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {// API level TIRAMISU (33)
            requiredPermissions = new String[] { Manifest.permission.READ_MEDIA_IMAGES };
            optionalPermissions = new String[] { Manifest.permission.POST_NOTIFICATIONS };
        }
        else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {// API level Q - 29
            requiredPermissions = new String[] { Manifest.permission.READ_EXTERNAL_STORAGE };
            optionalPermissions = new String[] {};
        }
        else {
            requiredPermissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            optionalPermissions = new String[] {};
        }

        // Uses Permission.REQUEST_CODE, the value onRequestPermissionsResult later compares
        // against.
        permissions = new Permission(requiredPermissions, optionalPermissions, Permission.REQUEST_CODE, getPermissionExplanationMsgs(context));

        return permissions;
    }

}

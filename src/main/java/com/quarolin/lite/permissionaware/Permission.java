/*
 * Holds runtime permission names split into a required group and an optional group, together with
 * a request code and an explanation text for each permission. The constructor turns a null array
 * into an empty one and builds a combined array with the required names first. Callers request
 * everything through getAllPermissions, while the membership checks look at one group only.
 */
package com.quarolin.lite.permissionaware;

import java.util.Arrays;
import java.util.Map;

public class Permission {

    /**
     * This is the code the factory passes in. The activity ignores permission results that arrive
     * with any other code.
     */
    public static final int REQUEST_CODE = 102;

    private final String[] requiredPermissions;

    private final String[] optionalPermissions;

    /**
     * Required entries sit at the start and optional ones follow. For example, required {A} and
     * optional {B, C} give {A, B, C}.
     */
    private String[] allPermissions;

    private final int requestCode;

    private final Map<String, String> explanationMsgs;

    public Permission(String[] requiredPermissions, String[] optionalPermissions, int reqCode, Map<String, String> explainMsgs) {
        if (requiredPermissions == null) {
            requiredPermissions = new String[0];
        }

        this.requiredPermissions = requiredPermissions;

        if (optionalPermissions == null) {
            optionalPermissions = new String[0];
        }

        this.optionalPermissions = optionalPermissions;

        allPermissions = new String[requiredPermissions.length + optionalPermissions.length];
        System.arraycopy(requiredPermissions, 0, allPermissions, 0, requiredPermissions.length);
        System.arraycopy(optionalPermissions, 0, allPermissions, requiredPermissions.length, optionalPermissions.length);

        this.requestCode = reqCode;

        // The map is stored as given, with no null check or copy.
        this.explanationMsgs = explainMsgs;
    }

    /**
     * Returns the stored array itself, so a caller that writes into it changes this object. The
     * combined array was copied at construction and does not follow such writes.
     */
    public String[] getRequiredPermissions() {
        return requiredPermissions;
    }

    public String[] getOptionalPermissions() {
        return optionalPermissions;
    }

    public String[] getAllPermissions() {
        return allPermissions;
    }

    /**
     * Checks with equals over the required names only. A name that is not in the required group,
     * including an optional one, returns false.
     */
    public boolean isRequiredPermission(String permission) {
        return Arrays.asList(requiredPermissions).contains(permission);
    }

    public boolean isOptionalPermission(String permission) {
        return Arrays.asList(optionalPermissions).contains(permission);
    }

    public int getRequestCode() {
        return requestCode;
    }

    public Map<String, String> getExplanationMsgs() {
        return explanationMsgs;
    }

}

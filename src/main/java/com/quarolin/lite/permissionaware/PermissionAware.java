/*
 * Defines a component that checks runtime permissions, reports each grant or rejection through
 * callbacks, and answers whether it holds all permissions or just the required ones.
 */
package com.quarolin.lite.permissionaware;

public interface PermissionAware {

    public void checkForPermissions();

    public void onPermissionGranted(String permission);

    public void onPermissionRejected(String permission);

    public boolean isRequiredPermission(String permission);

    public boolean isOptionalPermission(String permission);

    public Permission getPermissions();

    public boolean hasAllPermissions();

    public boolean hasRequiredPermissions();

}

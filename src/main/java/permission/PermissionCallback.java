package permission;

/**
 * Receives the result of a permission request that the activity made on its behalf.
 */
public interface PermissionCallback {
    void onPermissionResult(int requestCode, String[] permissions, int[] grantResults);
}

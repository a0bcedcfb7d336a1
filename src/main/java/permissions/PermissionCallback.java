package permissions;

/**
 * Receives the results of the permission requests that the activity makes.
 */
public interface PermissionCallback {
    void onPermissionResult(int requestCode, String[] permissions, int[] grantResults);
}

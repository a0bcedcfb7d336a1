package permission;

/**
 * Implemented by the activity that asks for permissions on behalf of its fragments.
 * Code 20 asks for fine location, code 30 for external storage.
 */
public interface PermissionResultListener {
    void addPermissionListener(PermissionCallback callback);

    void onPermissionRequested(int requestCode);

    default void requestPermission(int requestCode) {
        onPermissionRequested(requestCode);
    }
}

package permissions;

/**
 * The activity that asks for permissions by request code (20 fine location, 30 external storage)
 * and hands the results to the registered callbacks.
 */
public interface PermissionResultListener {
    void onPermissionRequested(int requestCode);
    void addPermissionListener(PermissionCallback callback);
}

package tv.ip.permission;

import java.util.ArrayList;

/** Told the outcome of a permission request: all granted, or the ones refused. */
public interface PermissionListener {

    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}

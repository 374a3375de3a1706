// Stand-in for TedPermission 2.x (com.gun0912.tedpermission), whose 2.x API no registry serves: the listener.
package com.gun0912.tedpermission;

import java.util.ArrayList;

public interface PermissionListener {
    void onPermissionGranted();

    void onPermissionDenied(ArrayList<String> deniedPermissions);
}

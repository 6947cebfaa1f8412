// Stand-in for React Native, whose bridge needs native libraries that no JVM here loads: hears the
// answer to a permission request.
package com.facebook.react.modules.core;

public interface PermissionListener {

    /** @return true when the listener has handled the answer and may be removed */
    boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}

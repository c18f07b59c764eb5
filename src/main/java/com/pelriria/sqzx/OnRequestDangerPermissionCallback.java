/*
 * MainActivity passes this to DangerPermissionManager to receive the requested permissions and
 * their grant results.
 */
package com.pelriria.sqzx;

public interface OnRequestDangerPermissionCallback {
    void onResult(String[] permissions, int[] grantResults);
}

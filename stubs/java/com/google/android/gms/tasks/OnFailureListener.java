// Stand-in for Google Play services tasks (a device service's results).
package com.google.android.gms.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}

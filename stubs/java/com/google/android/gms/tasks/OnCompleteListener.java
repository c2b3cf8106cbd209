// Stand-in for Google Play services tasks (a device service's results).
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}

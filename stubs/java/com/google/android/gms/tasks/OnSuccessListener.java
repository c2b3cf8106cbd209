// Stand-in for Google Play services tasks (a device service's results).
package com.google.android.gms.tasks;

public interface OnSuccessListener<T> {
    void onSuccess(T result);
}

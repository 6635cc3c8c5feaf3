// Stand-in for Firebase Storage (its servers can't be had here): hears of an upload's progress.
package com.google.firebase.storage;

public interface OnProgressListener<T> {
    void onProgress(T snapshot);
}

// Stand-in for Firebase Storage (its servers can't be had here): one upload, run on the main
// thread after the calling code has added its listeners.
package com.google.firebase.storage;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the source whole, writes it in 8192-byte chunks with a progress call per chunk, then calls
 * the success or failure listeners.
 */
public class UploadTask {
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new ArrayList<>();
    private final List<OnSuccessListener<? super TaskSnapshot>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();

    UploadTask(final Uri source, final File target) {
        // Firebase uploads off the main thread and still calls listeners added after completion;
        // this copy runs on the main thread, and listeners added after it ran are never called.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                upload(source, target);
            }
        });
    }

    public UploadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        successListeners.add(listener);
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        failureListeners.add(listener);
        return this;
    }

    private void upload(Uri source, File target) {
        byte[] bytes;
        try (InputStream in = new FileInputStream(source.getPath())) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] chunk = new byte[8192];
            for (int n; (n = in.read(chunk)) != -1; ) {
                buffer.write(chunk, 0, n);
            }
            bytes = buffer.toByteArray();
            target.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(target)) {
                for (int done = 0; done < bytes.length; ) {
                    int n = Math.min(chunk.length, bytes.length - done);
                    out.write(bytes, done, n);
                    done += n;
                    for (OnProgressListener<? super TaskSnapshot> l : progressListeners) {
                        l.onProgress(new TaskSnapshot(done, bytes.length, target));
                    }
                }
            }
        } catch (Exception e) {
            for (OnFailureListener l : failureListeners) {
                l.onFailure(e);
            }
            return;
        }
        for (OnSuccessListener<? super TaskSnapshot> l : successListeners) {
            l.onSuccess(new TaskSnapshot(bytes.length, bytes.length, target));
        }
    }

    public class TaskSnapshot {
        private final long transferred;
        private final long total;
        private final File stored;

        TaskSnapshot(long transferred, long total, File stored) {
            this.transferred = transferred;
            this.total = total;
            this.stored = stored;
        }

        public long getBytesTransferred() {
            return transferred;
        }

        public long getTotalByteCount() {
            return total;
        }

        public Uri getDownloadUrl() {
            return Uri.fromFile(stored);
        }
    }
}

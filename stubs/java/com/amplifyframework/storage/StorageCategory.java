// Stand-in for the Amplify Android SDK's Storage category: downloads are copied from a local folder standing
// in for the S3 bucket, named by the system property ixvolix.bucket (the real bucket can't be reached here).
// Callbacks run synchronously on the caller's thread.
package com.amplifyframework.storage;

import android.util.Log;

import com.amplifyframework.core.Consumer;
import com.amplifyframework.storage.options.StorageDownloadFileOptions;
import com.amplifyframework.storage.result.StorageDownloadFileResult;
import com.amplifyframework.storage.result.StorageTransferProgress;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class StorageCategory {

    private static final String TAG = StorageCategory.class.getSimpleName();

    public StorageCategory() {
    }

    /**
     * Unlike Amplify, whose downloadFile returns an operation that can cancel the transfer, this
     * one returns nothing.
     */
    public void downloadFile(String key, File local, StorageDownloadFileOptions options,
                             Consumer<StorageTransferProgress> onProgress,
                             Consumer<StorageDownloadFileResult> onSuccess,
                             Consumer<StorageException> onError) {
        String bucket = System.getProperty("ixvolix.bucket");
        if (bucket == null) {
            Log.w(TAG, "No bucket folder set (system property ixvolix.bucket), can't download " + key);
            onError.accept(new StorageException("No bucket folder set (system property ixvolix.bucket).", null));
            return;
        }
        File source = new File(bucket, key);
        if (!source.isFile()) {
            Log.w(TAG, "No such key: " + key);
            onError.accept(new StorageException("The specified key does not exist: " + key, null));
            return;
        }
        try {
            local.getAbsoluteFile().getParentFile().mkdirs();
            Files.copy(source.toPath(), local.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            Log.w(TAG, "Download of " + key + " failed", e);
            onError.accept(new StorageException("Download of " + key + " failed.", e));
            return;
        }
        Log.i(TAG, "Downloaded " + key + " (" + options.getAccessLevel() + ") to " + local);
        // Progress is reported once, after the copy, with both counts at full length.
        onProgress.accept(new StorageTransferProgress(local.length(), local.length()));
        onSuccess.accept(new StorageDownloadFileResult(local));
    }
}

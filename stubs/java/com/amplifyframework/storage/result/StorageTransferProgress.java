// Stand-in for the Amplify Android SDK's transfer progress report.
package com.amplifyframework.storage.result;

public class StorageTransferProgress {

    private final long currentBytes;
    private final long totalBytes;

    public StorageTransferProgress(long currentBytes, long totalBytes) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
    }

    @Override
    public String toString() {
        return currentBytes + "/" + totalBytes + " bytes";
    }
}

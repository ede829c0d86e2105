// Stand-in for the Amplify Android SDK's download result: the local file written.
package com.amplifyframework.storage.result;

import java.io.File;

public class StorageDownloadFileResult {

    private final File file;

    public StorageDownloadFileResult(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}

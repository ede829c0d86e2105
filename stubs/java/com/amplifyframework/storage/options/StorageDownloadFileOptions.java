// Stand-in for the Amplify Android SDK's download options: the access level (public by default).
package com.amplifyframework.storage.options;

import com.amplifyframework.storage.StorageAccessLevel;

public class StorageDownloadFileOptions {

    private final StorageAccessLevel accessLevel;

    private StorageDownloadFileOptions(StorageAccessLevel accessLevel) {
        this.accessLevel = accessLevel;
    }

    public static StorageDownloadFileOptions defaultInstance() {
        return builder().build();
    }

    public static Builder builder() {
        return new Builder();
    }

    public StorageAccessLevel getAccessLevel() {
        return accessLevel;
    }

    public static class Builder {

        private StorageAccessLevel accessLevel = StorageAccessLevel.PUBLIC;

        public Builder accessLevel(StorageAccessLevel accessLevel) {
            this.accessLevel = accessLevel;
            return this;
        }

        public StorageDownloadFileOptions build() {
            return new StorageDownloadFileOptions(accessLevel);
        }
    }
}

/* Stand-in for Firebase Storage's StorageReference (see FirebaseStorage): a path in the in-memory bucket. */
package com.google.firebase.storage;

import com.google.android.gms.tasks.Tasks;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder child = new StringBuilder(path);
        for (String name : pathString.split("/")) {
            if (!name.isEmpty()) {
                child.append('/').append(name);
            }
        }
        return new StorageReference(storage, child.toString());
    }

    public String getPath() {
        return path.isEmpty() ? "/" : path;
    }

    public UploadTask putBytes(byte[] bytes) {
        storage.files.put(getPath(), bytes.clone());
        return new UploadTask(Tasks.forResult(new UploadTask.TaskSnapshot()));
    }

    /** Reads the file stored here; the task fails when there is none. */
    public StreamDownloadTask getStream() {
        byte[] bytes = storage.files.get(getPath());
        if (bytes == null) {
            // A missing file fails here with a FileNotFoundException, where the real library fails
            // with a StorageException whose error code reports that the object was not found.
            return new StreamDownloadTask(Tasks.<StreamDownloadTask.TaskSnapshot>forException(
                    new FileNotFoundException("Object does not exist at location " + getPath())));
        }
        return new StreamDownloadTask(Tasks.forResult(new StreamDownloadTask.TaskSnapshot(new ByteArrayInputStream(bytes))));
    }
}

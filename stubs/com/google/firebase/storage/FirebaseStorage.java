/*
 * Stand-in for Firebase Storage (com.google.firebase:firebase-storage is not served here): the files
 * kept in memory for the whole process, by path, with the members that the app and FirebaseUI call.
 */
package com.google.firebase.storage;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseStorage {

    private static FirebaseStorage instance;

    final Map<String, byte[]> files = new ConcurrentHashMap<>();

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) {
            instance = new FirebaseStorage();
        }
        return instance;
    }

    /** The root of the one bucket, whatever gs:// address names it. */
    public StorageReference getReferenceFromUrl(String fullUrl) {
        return new StorageReference(this, "");
    }
}

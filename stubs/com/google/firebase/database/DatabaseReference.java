/* Stand-in for Firebase Realtime Database's DatabaseReference (see FirebaseDatabase): a path of the in-memory tree. */
package com.google.firebase.database;

import java.util.Collections;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, String path) {
        super(db, path);
    }

    /** A path below this one; like the real database, it refuses a key that holds '.', '#', '$', '[' or ']'. */
    public DatabaseReference child(String pathString) {
        if (pathString.matches(".*[.#$\\[\\]].*")) {
            throw new DatabaseException("Invalid Firebase Database path: " + pathString);
        }
        return new DatabaseReference(db, FirebaseDatabase.join(path, pathString));
    }

    public DatabaseReference getParent() {
        return path.isEmpty() ? null : new DatabaseReference(db, path.substring(0, Math.max(path.lastIndexOf('/'), 0)));
    }

    /** Replaces the data here: a Map becomes child nodes, an Integer a Long, and null deletes. */
    public void setValue(Object value) {
        db.write(path, Collections.singletonMap("", value));
    }

    /** Writes each value at its child path, leaving the other children as they are. */
    public void updateChildren(Map<String, Object> update) {
        db.write(path, update);
    }
}

/*
 * Stand-in for Firebase Realtime Database's Query (see FirebaseDatabase): listeners on one path of the
 * in-memory tree. Every event reaches its listener on the main thread after the call that caused it,
 * and a listener removed before then gets nothing.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Keeps each listener as a Listening entry in the database's shared list and posts its events
 * through the main looper; unlike the real database, it never calls onCancelled or onChildMoved.
 */
public class Query {

    final FirebaseDatabase db;
    final String path;

    Query(FirebaseDatabase db, String path) {
        this.db = db;
        this.path = path;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        new Listening(null, listener, false);
        return listener;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        new Listening(listener, null, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        new Listening(listener, null, true);
    }

    public void removeEventListener(ChildEventListener listener) {
        remove(null, listener);
    }

    public void removeEventListener(ValueEventListener listener) {
        remove(listener, null);
    }

    private void remove(ValueEventListener value, ChildEventListener children) {
        for (Listening listening : new ArrayList<>(db.listenings)) {
            if (listening.value == value && listening.children == children && listening.path.equals(path)) {
                db.listenings.remove(listening);
            }
        }
    }

    class Listening {

        final ValueEventListener value;
        final ChildEventListener children;
        final boolean once;
        final String path = Query.this.path;

        /** Listens for either the value here or its children, and first tells what is there now. */
        Listening(ValueEventListener value, ChildEventListener children, boolean once) {
            this.value = value;
            this.children = children;
            this.once = once;
            db.listenings.add(this);
            changed(null, FirebaseDatabase.get(db.data, path));
        }

        /** Posts the events that the change of this path's data from was to is makes. */
        void changed(Object was, Object is) {
            if (value != null) {
                final DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(db, path), is);
                post(new Runnable() {
                    public void run() {
                        value.onDataChange(snapshot);
                    }
                });
                return;
            }
            TreeMap<String, Object> before = FirebaseDatabase.children(was), after = FirebaseDatabase.children(is);
            TreeSet<String> keys = new TreeSet<>(before.keySet());
            keys.addAll(after.keySet());
            for (final String key : keys) {
                // previous comes from plain string order, so with keys "9" and "10" the key before
                // "9" is "10"; the real database puts keys that read as 32-bit integers first, in
                // numeric order, and would name "9" before "10".
                final String previous = after.lowerKey(key);
                final DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(db, path).child(key),
                        after.containsKey(key) ? after.get(key) : before.get(key));
                if (!after.containsKey(key)) {
                    post(new Runnable() {
                        public void run() {
                            children.onChildRemoved(snapshot);
                        }
                    });
                } else if (!before.containsKey(key)) {
                    post(new Runnable() {
                        public void run() {
                            children.onChildAdded(snapshot, previous);
                        }
                    });
                } else if (!before.get(key).equals(after.get(key))) {
                    post(new Runnable() {
                        public void run() {
                            children.onChildChanged(snapshot, previous);
                        }
                    });
                }
            }
        }

        private void post(final Runnable event) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    if (db.listenings.contains(Listening.this)) {
                        if (once) {
                            db.listenings.remove(Listening.this);
                        }
                        event.run();
                    }
                }
            });
        }
    }
}

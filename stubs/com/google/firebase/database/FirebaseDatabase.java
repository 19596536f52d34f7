/*
 * Stand-in for Firebase Realtime Database (com.google.firebase:firebase-database is not served here):
 * one in-memory tree for the whole process, with the members that the app and FirebaseUI call.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static FirebaseDatabase instance;

    /** The tree: a TreeMap for each node, Long, Double, Boolean or String for each leaf, null when empty. */
    Object data;
    final List<Query.Listening> listenings = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    /** Writes each value at its path below path, then tells every listener whose data changed. */
    void write(String path, Map<String, Object> values) {
        Object before = data;
        for (Map.Entry<String, Object> value : values.entrySet()) {
            data = put(data, keys(join(path, value.getKey())), 0, normalize(value.getValue()));
        }
        for (Query.Listening listening : new ArrayList<>(listenings)) {
            Object was = get(before, listening.path), is = get(data, listening.path);
            if (!Objects.equals(was, is)) {
                listening.changed(was, is);
            }
        }
    }

    static String join(String path, String child) {
        StringBuilder joined = new StringBuilder(path);
        for (String key : child.split("/")) {
            if (!key.isEmpty()) {
                joined.append(joined.length() == 0 ? "" : "/").append(key);
            }
        }
        return joined.toString();
    }

    static String[] keys(String path) {
        return path.isEmpty() ? new String[0] : path.split("/");
    }

    static Object get(Object node, String path) {
        for (String key : keys(path)) {
            node = children(node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    static TreeMap<String, Object> children(Object node) {
        return node instanceof TreeMap ? (TreeMap<String, Object>) node : new TreeMap<String, Object>();
    }

    /** A copy of node with value at keys[i..]: the nodes on the way are copied, the rest shared. */
    private static Object put(Object node, String[] keys, int i, Object value) {
        if (i == keys.length) {
            return value;
        }
        TreeMap<String, Object> copy = new TreeMap<>(children(node));
        Object child = put(copy.get(keys[i]), keys, i + 1, value);
        if (child == null) {
            copy.remove(keys[i]);
        } else {
            copy.put(keys[i], child);
        }
        return copy.isEmpty() ? null : copy;
    }

    private static Object normalize(Object value) {
        if (value instanceof Integer) {
            return ((Integer) value).longValue();
        }
        if (!(value instanceof Map)) {
            return value;
        }
        TreeMap<String, Object> node = new TreeMap<>();
        for (Map.Entry<?, ?> child : ((Map<?, ?>) value).entrySet()) {
            Object normalized = normalize(child.getValue());
            if (normalized != null) {
                node.put(child.getKey().toString(), normalized);
            }
        }
        return node.isEmpty() ? null : node;
    }
}

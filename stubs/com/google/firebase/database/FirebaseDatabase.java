// Stand-in for Firebase Realtime Database (its servers can't be had here): one tree of values for
// the process, shared by every reference. Listeners hear of data on the main thread after the
// calling code returns; in each pass child events come before value events. When the system
// property firebase.database.file names a JSON file, the tree is loaded from it at first use and
// saved to it after each write.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Every synchronized write records what each child registration saw, stores the value, saves the
 * file, then queues the children that each one gained, changed or lost.
 */
public class FirebaseDatabase {
    private static FirebaseDatabase instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> childPass = new ArrayList<>();
    private final List<Runnable> valuePass = new ArrayList<>();
    private boolean passPosted;
    private final List<Query.Registration> registrations = new ArrayList<>();
    private final File file;
    private TreeMap<String, Object> root = new TreeMap<>();
    private long lastPushId;

    private FirebaseDatabase() {
        String path = System.getProperty("firebase.database.file");
        file = path == null ? null : new File(path);
        if (file != null && file.exists()) {
            try {
                Object tree = fromJson(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
                if (tree instanceof TreeMap) {
                    root = cast(tree);
                }
            } catch (Exception e) {
                throw new IllegalStateException("Unreadable database file " + file, e);
            }
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    synchronized Object read(String path) {
        Object node = root;
        for (String segment : segments(path)) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(segment);
        }
        return copy(node);
    }

    synchronized void write(String path, Object value, final DatabaseReference.CompletionListener done, final DatabaseReference ref) {
        List<LinkedHashMap<String, Object>> before = new ArrayList<>();
        for (Query.Registration r : registrations) {
            before.add(r.query.children(read(r.query.path)));
        }
        Object tree = toTree(value);
        String[] segments = segments(path);
        if (segments.length == 0) {
            root = tree instanceof TreeMap ? FirebaseDatabase.<TreeMap<String, Object>>cast(tree) : new TreeMap<String, Object>();
        } else {
            set(root, segments, 0, tree);
        }
        save();
        for (int i = 0; i < registrations.size(); i++) {
            Query.Registration r = registrations.get(i);
            r.deliver(before.get(i), r.query.children(read(r.query.path)));
        }
        if (done != null) {
            post(false, new Runnable() {
                @Override
                public void run() {
                    // The error is always null here, so a completion never reports failure, unlike
                    // Firebase, which passes a DatabaseError such as a denied permission.
                    done.onComplete(null, ref);
                }
            });
        }
    }

    synchronized void register(Query.Registration registration) {
        registrations.add(registration);
        registration.deliver(new LinkedHashMap<String, Object>(), registration.query.children(read(registration.query.path)));
    }

    synchronized void unregister(ChildEventListener listener) {
        for (Iterator<Query.Registration> it = registrations.iterator(); it.hasNext(); ) {
            if (it.next().listener == listener) {
                it.remove();
            }
        }
    }

    synchronized String pushId() {
        // Firebase push IDs are 20 characters of time and random bits; these are a dash and 16 hex
        // digits of a counter kept above the time in microseconds, so each exceeds the last.
        lastPushId = Math.max(System.currentTimeMillis() * 1000, lastPushId + 1);
        return String.format("-%016x", lastPushId);
    }

    /** Queues a listener call; a pass runs the queued child events first, then the value events. */
    synchronized void post(boolean valueEvent, Runnable call) {
        (valueEvent ? valuePass : childPass).add(call);
        if (!passPosted) {
            passPosted = true;
            main.post(new Runnable() {
                @Override
                public void run() {
                    List<Runnable> calls = new ArrayList<>();
                    synchronized (FirebaseDatabase.this) {
                        passPosted = false;
                        calls.addAll(childPass);
                        calls.addAll(valuePass);
                        childPass.clear();
                        valuePass.clear();
                    }
                    for (Runnable c : calls) {
                        c.run();
                    }
                }
            });
        }
    }

    static String[] segments(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) {
                out.add(s);
            }
        }
        return out.toArray(new String[0]);
    }

    private static void set(TreeMap<String, Object> node, String[] segments, int i, Object value) {
        String key = segments[i];
        if (i == segments.length - 1) {
            if (value == null) {
                node.remove(key);
            } else {
                node.put(key, value);
            }
            return;
        }
        Object child = node.get(key);
        if (!(child instanceof TreeMap)) {
            if (value == null) {
                return;
            }
            child = new TreeMap<String, Object>();
            node.put(key, child);
        }
        TreeMap<String, Object> map = cast(child);
        set(map, segments, i + 1, value);
        if (map.isEmpty()) {
            node.remove(key);
        }
    }

    /** Strings stay, Maps become nodes, other objects give their public fields; nulls are left out. */
    private static Object toTree(Object value) {
        // Only strings and maps are kept: a number or boolean has no public instance fields, so it
        // becomes an empty node and is dropped, whereas Firebase stores Long, Double and Boolean
        // values.
        if (value == null || value instanceof String) {
            return value;
        }
        TreeMap<String, Object> node = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object child = toTree(e.getValue());
                if (child != null) {
                    node.put(String.valueOf(e.getKey()), child);
                }
            }
        } else {
            // Only public instance fields are read; Firebase's mapper also reads public getters.
            for (Field f : value.getClass().getFields()) {
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                try {
                    Object child = toTree(f.get(value));
                    if (child != null) {
                        node.put(f.getName(), child);
                    }
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        TreeMap<String, Object> out = new TreeMap<>();
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
            out.put((String) e.getKey(), copy(e.getValue()));
        }
        return out;
    }

    private void save() {
        if (file == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new JSONObject(root).toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | org.json.JSONException e) {
            throw new IllegalStateException("Cannot save database file " + file, e);
        }
    }

    private static Object fromJson(Object json) throws org.json.JSONException {
        if (!(json instanceof JSONObject)) {
            return String.valueOf(json);
        }
        JSONObject object = (JSONObject) json;
        TreeMap<String, Object> node = new TreeMap<>();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            node.put(key, fromJson(object.get(key)));
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static <T> T cast(Object o) {
        return (T) o;
    }
}

// Stand-in for Firebase Realtime Database (its servers can't be had here): a node, optionally
// filtered by orderByChild/equalTo and cut by limitToLast, that listeners can watch.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {
    final FirebaseDatabase db;
    final String path;
    private final String orderBy;
    private final String equalTo;
    private final int limit;

    Query(FirebaseDatabase db, String path, String orderBy, String equalTo, int limit) {
        this.db = db;
        this.path = path;
        this.orderBy = orderBy;
        this.equalTo = equalTo;
        this.limit = limit;
    }

    public Query orderByChild(String key) {
        return new Query(db, path, key, equalTo, limit);
    }

    public Query equalTo(String value) {
        return new Query(db, path, orderBy, value, limit);
    }

    public Query limitToLast(int count) {
        if (count <= 0) {
            throw new IllegalArgumentException("limitToLast needs a count above 0, not " + count);
        }
        return new Query(db, path, orderBy, equalTo, count);
    }

    public void addChildEventListener(ChildEventListener listener) {
        db.register(new Registration(this, listener));
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unregister(listener);
    }

    public void addListenerForSingleValueEvent(final ValueEventListener listener) {
        final DataSnapshot snapshot = new DataSnapshot(key(), db.read(path));
        db.post(true, new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(snapshot);
            }
        });
    }

    String key() {
        String[] segments = FirebaseDatabase.segments(path);
        return segments.length == 0 ? null : segments[segments.length - 1];
    }

    /** The children this query shows of the given node, in its order. */
    LinkedHashMap<String, Object> children(Object node) {
        List<Map.Entry<String, Object>> entries = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet()) {
                Object child = e.getValue();
                Object ordered = orderBy != null && child instanceof Map ? ((Map<?, ?>) child).get(orderBy) : null;
                if (equalTo == null || equalTo.equals(ordered)) {
                    entries.add(new java.util.AbstractMap.SimpleEntry<>((String) e.getKey(), child));
                }
            }
        }
        if (orderBy != null) {
            Collections.sort(entries, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    return orderValue(a).compareTo(orderValue(b));
                }
            });
        }
        if (limit > 0 && entries.size() > limit) {
            entries = entries.subList(entries.size() - limit, entries.size());
        }
        LinkedHashMap<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : entries) {
            out.put(e.getKey(), e.getValue());
        }
        return out;
    }

    private String orderValue(Map.Entry<String, Object> entry) {
        Object child = entry.getValue() instanceof Map ? ((Map<?, ?>) entry.getValue()).get(orderBy) : null;
        return (child == null ? "" : String.valueOf(child)) + "\u0000" + entry.getKey();
    }

    /** A child listener on this query; it hears of the children that a change adds, changes or removes. */
    static class Registration {
        final Query query;
        final ChildEventListener listener;

        Registration(Query query, ChildEventListener listener) {
            this.query = query;
            this.listener = listener;
        }

        void deliver(LinkedHashMap<String, Object> before, LinkedHashMap<String, Object> after) {
            for (final Map.Entry<String, Object> e : before.entrySet()) {
                if (!after.containsKey(e.getKey())) {
                    query.db.post(false, new Runnable() {
                        @Override
                        public void run() {
                            listener.onChildRemoved(new DataSnapshot(e.getKey(), e.getValue()));
                        }
                    });
                }
            }
            String previous = null;
            for (final Map.Entry<String, Object> e : after.entrySet()) {
                final String previousKey = previous;
                final DataSnapshot snapshot = new DataSnapshot(e.getKey(), e.getValue());
                if (!before.containsKey(e.getKey())) {
                    query.db.post(false, new Runnable() {
                        @Override
                        public void run() {
                            listener.onChildAdded(snapshot, previousKey);
                        }
                    });
                } else if (!before.get(e.getKey()).equals(e.getValue())) {
                    query.db.post(false, new Runnable() {
                        @Override
                        public void run() {
                            listener.onChildChanged(snapshot, previousKey);
                        }
                    });
                }
                previous = e.getKey();
            }
        }
    }
}

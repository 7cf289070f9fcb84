// Stand-in for Cloud Firestore's backend (not served): the in-memory document store behind
// FirebaseFirestore. One store per process, filled at start from the class-path resource
// /firestore-data.json ({"collection": {"docId": {fields}}}, dates as {"__timestamp": millis}).
// Values are kept as Firestore hands them back: Long, Double, String, Boolean, Timestamp, ArrayList,
// HashMap; every read gets a deep copy. Results and listener calls are posted to the main looper.
// A change to a users document is handed on to the server's stand-in, UserMarksFunction.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.Timestamp;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

final class InMemoryStore {
    /** What a field path reads when some part of it is absent. */
    static final Object MISSING = new Object();

    private final Map<String, TreeMap<String, Map<String, Object>>> collections = new HashMap<>();
    private final Map<String, List<EventListener<DocumentSnapshot>>> listeners = new HashMap<>();

    static InMemoryStore fromResource(String name) {
        InMemoryStore store = new InMemoryStore();
        try (InputStream in = InMemoryStore.class.getResourceAsStream(name)) {
            if (in == null) {
                android.util.Log.w("InMemoryStore", "No " + name + " on the class path: the store starts empty");
                return store;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            JSONObject root = new JSONObject(bytes.toString("UTF-8"));
            for (Iterator<String> c = root.keys(); c.hasNext(); ) {
                String collection = c.next();
                JSONObject docs = root.getJSONObject(collection);
                for (Iterator<String> d = docs.keys(); d.hasNext(); ) {
                    String id = d.next();
                    store.documents(collection).put(id, (Map<String, Object>) fromJson(docs.getJSONObject(id)));
                }
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("Cannot read the Firestore data file " + name, e);
        }
        return store;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value == JSONObject.NULL) return null;
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            ArrayList<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) list.add(fromJson(array.get(i)));
            return list;
        }
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.length() == 1 && object.has("__timestamp"))
                return new Timestamp(new Date(object.getLong("__timestamp")));
            HashMap<String, Object> map = new HashMap<>();
            for (Iterator<String> k = object.keys(); k.hasNext(); ) {
                String key = k.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        return encode(value);
    }

    private TreeMap<String, Map<String, Object>> documents(String collection) {
        TreeMap<String, Map<String, Object>> docs = collections.get(collection);
        if (docs == null) collections.put(collection, docs = new TreeMap<>(InMemoryStore::compareStrings));
        return docs;
    }

    // ---- reads ----

    synchronized DocumentSnapshot snapshot(String collection, String id) {
        Map<String, Object> data = documents(collection).get(id);
        return new DocumentSnapshot(id, data == null ? null : (Map<String, Object>) copy(data));
    }

    /** Every document of the collection, in document-id order. */
    synchronized List<QueryDocumentSnapshot> all(String collection) {
        List<QueryDocumentSnapshot> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> doc : documents(collection).entrySet())
            out.add(new QueryDocumentSnapshot(doc.getKey(), (Map<String, Object>) copy(doc.getValue())));
        return out;
    }

    // ---- writes (each one tells the document's listeners when the document changed) ----

    synchronized void set(String collection, String id, Map<?, ?> data) {
        store(collection, id, (Map<String, Object>) encode(data));
    }

    /** Applies field paths ("a.b" nests) to an existing document; false if there is none. */
    synchronized boolean update(String collection, String id, Map<String, Object> paths) {
        Map<String, Object> old = documents(collection).get(id);
        if (old == null) return false;
        Map<String, Object> data = (Map<String, Object>) copy(old);
        for (Map.Entry<String, Object> e : paths.entrySet()) applyPath(data, e.getKey(), e.getValue());
        store(collection, id, data);
        return true;
    }

    synchronized void delete(String collection, String id) {
        store(collection, id, null);
    }

    private void store(String collection, String id, Map<String, Object> data) {
        Map<String, Object> old = data == null ? documents(collection).remove(id) : documents(collection).put(id, data);
        if (Objects.equals(old, data)) return;
        List<EventListener<DocumentSnapshot>> list = listeners.get(collection + "/" + id);
        if (list != null)
            for (EventListener<DocumentSnapshot> listener : new ArrayList<>(list))
                deliver(collection, id, listener);
        if (collection.equals("users")) UserMarksFunction.userChanged(this, id, old, data);
    }

    // ---- snapshot listeners ----

    synchronized ListenerRegistration listen(String collection, String id, EventListener<DocumentSnapshot> listener) {
        String path = collection + "/" + id;
        List<EventListener<DocumentSnapshot>> list = listeners.get(path);
        if (list == null) listeners.put(path, list = new ArrayList<>());
        list.add(listener);
        deliver(collection, id, listener);
        return () -> {
            synchronized (InMemoryStore.this) {
                listeners.get(path).remove(listener);
            }
        };
    }

    private void deliver(String collection, String id, EventListener<DocumentSnapshot> listener) {
        DocumentSnapshot snap = snapshot(collection, id);
        String path = collection + "/" + id;
        post(() -> {
            boolean registered;
            synchronized (InMemoryStore.this) {
                registered = listeners.get(path).contains(listener);
            }
            if (registered) listener.onEvent(snap, null);
        });
    }

    // ---- main-thread delivery ----

    static void post(Runnable action) {
        new Handler(Looper.getMainLooper()).post(action);
    }

    /** A task completed later on the main thread with the result, or failed with the error. */
    static <T> Task<T> completeLater(T result, Exception error) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> {
            if (error == null) source.setResult(result);
            else source.setException(error);
        });
        return source.getTask();
    }

    // ---- values ----

    /** A value as the store keeps it; maps are built field by field, so FieldValues apply inside them. */
    static Object encode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean || value instanceof Long
                || value instanceof Double || value instanceof Timestamp)
            return value;
        if (value instanceof Integer || value instanceof Short || value instanceof Byte)
            return ((Number) value).longValue();
        if (value instanceof Float) return ((Float) value).doubleValue();
        if (value instanceof Date) return new Timestamp((Date) value);
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) apply(map, String.valueOf(e.getKey()), e.getValue());
            return map;
        }
        if (value instanceof Object[]) value = Arrays.asList((Object[]) value);
        if (value instanceof Collection) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object element : (Collection<?>) value) list.add(encode(element));
            return list;
        }
        // Blobs, GeoPoints, DocumentReferences and custom objects, which Firestore accepts, end
        // here with an IllegalArgumentException.
        throw new IllegalArgumentException("Unsupported value type for the in-memory Firestore: " + value.getClass().getName());
    }

    static Object copy(Object value) {
        if (value instanceof Map) {
            HashMap<String, Object> map = new HashMap<>();
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) map.put(e.getKey(), copy(e.getValue()));
            return map;
        }
        if (value instanceof List) {
            ArrayList<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) list.add(copy(element));
            return list;
        }
        return value;
    }

    static void apply(Map<String, Object> target, String field, Object value) {
        if (!(value instanceof FieldValue)) {
            target.put(field, encode(value));
            return;
        }
        FieldValue op = (FieldValue) value;
        if (op.kind == FieldValue.Kind.DELETE) {
            target.remove(field);
            return;
        }
        Object old = target.get(field);
        ArrayList<Object> list = old instanceof List ? new ArrayList<>((List<?>) old) : new ArrayList<>();
        for (Object element : op.elements) {
            Object stored = encode(element);
            if (op.kind == FieldValue.Kind.ARRAY_UNION) {
                if (indexOf(list, stored) < 0) list.add(stored);
            } else {
                for (int i; (i = indexOf(list, stored)) >= 0; ) list.remove(i);
            }
        }
        target.put(field, list);
    }

    private static void applyPath(Map<String, Object> data, String path, Object value) {
        String[] parts = splitPath(path);
        Map<String, Object> map = data;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = map.get(parts[i]);
            if (!(next instanceof Map)) {
                if (value instanceof FieldValue && ((FieldValue) value).kind == FieldValue.Kind.DELETE) return;
                map.put(parts[i], next = new HashMap<String, Object>());
            }
            map = (Map<String, Object>) next;
        }
        apply(map, parts[parts.length - 1], value);
    }

    static Object getPath(Map<String, Object> data, String path) {
        Object current = data;
        for (String part : splitPath(path)) {
            if (!(current instanceof Map) || !((Map<?, ?>) current).containsKey(part)) return MISSING;
            current = ((Map<?, ?>) current).get(part);
        }
        return current;
    }

    private static String[] splitPath(String path) {
        String[] parts = path.split("\\.", -1);
        for (String part : parts)
            if (part.isEmpty()) throw new IllegalArgumentException("Invalid field path: " + path);
        return parts;
    }

    static int indexOf(List<Object> list, Object value) {
        for (int i = 0; i < list.size(); i++)
            if (compare(list.get(i), value) == 0) return i;
        return -1;
    }

    // ---- Firestore value order: null < booleans < numbers < timestamps < strings < arrays < maps ----

    static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof Timestamp) return 3;
        if (value instanceof String) return 4;
        if (value instanceof List) return 5;
        // Firestore also ranks bytes, references and geo points between strings and arrays; here
        // every type not named above ranks as a map.
        return 6;
    }

    static int compare(Object a, Object b) {
        int byRank = Integer.compare(rank(a), rank(b));
        if (byRank != 0 || a == null) return byRank;
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Long && b instanceof Long) return Long.compare((Long) a, (Long) b);
        // Unlike Firestore, which sorts NaN below every other number and compares a long with a
        // double exactly, Double.compare puts NaN above all numbers and rounds longs beyond 2^53
        // before comparing.
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof Timestamp) return ((Timestamp) a).compareTo((Timestamp) b);
        if (a instanceof String) return compareStrings((String) a, (String) b);
        Iterator<?> ia, ib;
        if (a instanceof List) {
            ia = ((List<?>) a).iterator();
            ib = ((List<?>) b).iterator();
        } else {
            ia = sortedEntries((Map<?, ?>) a);
            ib = sortedEntries((Map<?, ?>) b);
        }
        while (ia.hasNext() && ib.hasNext()) {
            int c = compare(ia.next(), ib.next());
            if (c != 0) return c;
        }
        return Boolean.compare(ia.hasNext(), ib.hasNext());
    }

    /** A map's keys and values in key order, alternating, for comparison. */
    private static Iterator<Object> sortedEntries(Map<?, ?> map) {
        TreeMap<String, Object> sorted = new TreeMap<>(InMemoryStore::compareStrings);
        for (Map.Entry<?, ?> e : map.entrySet()) sorted.put(String.valueOf(e.getKey()), e.getValue());
        List<Object> flat = new ArrayList<>();
        for (Map.Entry<String, Object> e : sorted.entrySet()) {
            flat.add(e.getKey());
            flat.add(e.getValue());
        }
        return flat.iterator();
    }

    /** Strings by code point, which is the UTF-8 byte order Firestore uses. */
    static int compareStrings(String a, String b) {
        int i = 0, j = 0;
        while (i < a.length() && j < b.length()) {
            int ca = a.codePointAt(i), cb = b.codePointAt(j);
            if (ca != cb) return Integer.compare(ca, cb);
            i += Character.charCount(ca);
            j += Character.charCount(cb);
        }
        return Integer.compare(a.length() - i, b.length() - j);
    }
}

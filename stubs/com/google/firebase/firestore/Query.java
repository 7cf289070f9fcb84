// Stand-in for Cloud Firestore's Query (not served): filters, orders and pages the documents of one
// collection of the in-memory store, see InMemoryStore. Without orderBy the order is by document id
// (or by the field of a range filter); orderBy leaves out documents lacking the field.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore firestore;
    final String collection;
    /** Each filter is {field path, "==" or ">=" or "<", stored value}. */
    private final List<Object[]> filters;
    /** Each order is {field path, Direction}. */
    private final List<Object[]> orders;
    private final long limit;
    private final DocumentSnapshot startAfter;

    Query(FirebaseFirestore firestore, String collection) {
        this(firestore, collection, new ArrayList<>(), new ArrayList<>(), -1, null);
    }

    private Query(FirebaseFirestore firestore, String collection, List<Object[]> filters, List<Object[]> orders,
                  long limit, DocumentSnapshot startAfter) {
        this.firestore = firestore;
        this.collection = collection;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
        this.startAfter = startAfter;
    }

    /**
     * Only ==, >= and < filters exist here, unlike Firestore's Query, which also offers
     * whereArrayContains, whereIn, whereNotEqualTo and the other comparisons.
     */
    private Query where(String field, String op, Object value) {
        List<Object[]> more = new ArrayList<>(filters);
        more.add(new Object[]{field, op, InMemoryStore.encode(value)});
        return new Query(firestore, collection, more, orders, limit, startAfter);
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, "==", value);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, ">=", value);
    }

    public Query whereLessThan(String field, Object value) {
        return where(field, "<", value);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<Object[]> more = new ArrayList<>(orders);
        more.add(new Object[]{field, direction});
        return new Query(firestore, collection, filters, more, limit, startAfter);
    }

    public Query limit(long limit) {
        if (limit <= 0) throw new IllegalArgumentException("Invalid Query. Query limit (" + limit + ") is invalid.");
        return new Query(firestore, collection, filters, orders, limit, startAfter);
    }

    /** Continues after this document's place in the query order. */
    public Query startAfter(DocumentSnapshot snapshot) {
        if (!snapshot.exists()) throw new IllegalArgumentException("Can't use a DocumentSnapshot that doesn't exist");
        return new Query(firestore, collection, filters, orders, limit, snapshot);
    }

    /**
     * A query can only be read once with get() here, unlike Firestore's Query, which also has
     * addSnapshotListener.
     */
    public Task<QuerySnapshot> get() {
        List<Object[]> order = new ArrayList<>(orders);
        if (order.isEmpty())
            for (Object[] f : filters)
                if (!"==".equals(f[1])) {
                    order.add(new Object[]{f[0], Direction.ASCENDING});
                    break;
                }
        boolean descending = !order.isEmpty() && order.get(order.size() - 1)[1] == Direction.DESCENDING;
        Comparator<DocumentSnapshot> comparator = (a, b) -> {
            for (Object[] o : order) {
                int c = InMemoryStore.compare(valueOf(a, (String) o[0]), valueOf(b, (String) o[0]));
                if (c != 0) return o[1] == Direction.DESCENDING ? -c : c;
            }
            int c = InMemoryStore.compareStrings(a.getId(), b.getId());
            return descending ? -c : c;
        };
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        for (QueryDocumentSnapshot doc : firestore.store.all(collection)) {
            boolean keep = startAfter == null || comparator.compare(doc, startAfter) > 0;
            for (Object[] o : order)
                keep &= InMemoryStore.getPath(doc.data, (String) o[0]) != InMemoryStore.MISSING;
            for (Object[] f : filters)
                keep &= matches(InMemoryStore.getPath(doc.data, (String) f[0]), (String) f[1], f[2]);
            if (keep) found.add(doc);
        }
        Collections.sort(found, comparator);
        if (limit >= 0 && found.size() > limit) found = new ArrayList<>(found.subList(0, (int) limit));
        return InMemoryStore.completeLater(new QuerySnapshot(found), null);
    }

    private static Object valueOf(DocumentSnapshot doc, String field) {
        Object value = InMemoryStore.getPath(doc.data, field);
        return value == InMemoryStore.MISSING ? null : value;
    }

    private static boolean matches(Object value, String op, Object wanted) {
        if (value == InMemoryStore.MISSING) return false;
        int c = InMemoryStore.compare(value, wanted);
        if (op.equals("==")) return c == 0;
        if (InMemoryStore.rank(value) != InMemoryStore.rank(wanted)) return false;
        return op.equals(">=") ? c >= 0 : c < 0;
    }
}

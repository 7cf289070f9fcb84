// Stand-in for the app's server (not in this project), the part that carries a user's likes, cooked
// marks and comments to the recipes. Whenever a users/{uid} document's "liked", "cooked" or
// "comments" changes (a deleted document holds none), the difference is applied to the recipes
// named: the uid joins or leaves recepty/{id}.liked / .cooked, with liked_count / cooked_count kept
// at those lists' sizes, and the comment map joins or leaves recepty/{recipeId}.comments. A recipe
// not in the store is skipped. Called by InMemoryStore.store; the recipe writes tell their listeners.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class UserMarksFunction {
    private UserMarksFunction() {}

    static void userChanged(InMemoryStore store, String uid, Map<String, Object> before, Map<String, Object> after) {
        for (String field : new String[] {"liked", "cooked", "comments"}) {
            List<Object> old = list(before, field), now = list(after, field);
            for (Object mark : old)
                if (InMemoryStore.indexOf(now, mark) < 0) apply(store, field, uid, mark, false);
            for (Object mark : now)
                if (InMemoryStore.indexOf(old, mark) < 0) apply(store, field, uid, mark, true);
        }
    }

    private static List<Object> list(Map<String, Object> data, String field) {
        Object value = data == null ? null : data.get(field);
        return value instanceof List ? (List<Object>) value : new ArrayList<>();
    }

    /** Adds or removes one like, cooked mark or comment in the recipe it names. */
    private static void apply(InMemoryStore store, String field, String uid, Object mark, boolean add) {
        boolean comment = field.equals("comments");
        Object recipeId = !comment ? mark : mark instanceof Map ? ((Map<?, ?>) mark).get("recipeId") : null;
        if (!(recipeId instanceof String)) return;
        Map<String, Object> recipe = store.snapshot("recepty", (String) recipeId).getData();
        if (recipe == null) return;
        Object value = comment ? mark : uid;
        InMemoryStore.apply(recipe, field, add ? FieldValue.arrayUnion(value) : FieldValue.arrayRemove(value));
        if (!comment) recipe.put(field + "_count", (long) list(recipe, field).size());
        store.set("recepty", (String) recipeId, recipe);
    }
}

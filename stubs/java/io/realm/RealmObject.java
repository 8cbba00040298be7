/*
 * Stand-in for the Realm library: base class of the model classes. A plain instance holds its own
 * fields; a RealmProxy instance made by Realm reads and writes a stored row instead. realm and row
 * are transient, so Gson and serialization leave them out.
 */
package io.realm;

import android.util.JsonReader;

import io.realm.internal.Row;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class RealmObject {
    protected transient Realm realm;
    protected transient Row row;

    /** True while the object is stored, its realm is open and its row is not deleted. */
    public boolean isValid() {
        return realm != null && !realm.isClosed() && row != null && row.isAttached();
    }

    /** Overridden by each RealmProxy; a plain object has no row to fill. */
    void populateUsingJsonObject(JSONObject json) throws JSONException {
        throw new IllegalStateException("Only an object stored in a Realm is filled from JSON");
    }

    /** Overridden by each RealmProxy; a plain object has no row to fill. */
    void populateUsingJsonStream(JsonReader reader) throws IOException {
        throw new IllegalStateException("Only an object stored in a Realm is filled from JSON");
    }
}

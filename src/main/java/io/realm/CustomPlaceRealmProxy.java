/*
 * Maps a CustomPlace onto one row of the class_CustomPlace table through the inherited realm and
 * row fields. Each accessor validates the realm and then reads or writes three string columns and
 * two double columns, with column indices looked up by class and field name in
 * Realm.columnIndices. initTable and validateTable create or check the five-column schema, and
 * getFieldNames gives the same names in column order. JSON objects, JSON streams and copyToRealm
 * all fill a managed object through the setters. Equality and hashing depend on realm path, table
 * name and row index only.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.lorvanix.model.realm.CustomPlace;

import io.realm.internal.ColumnType;
import io.realm.internal.ImplicitTransaction;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Like the other proxies, this one stores nothing itself. Every call goes to the row, using an
 * index looked up from the class name and field name.
 */
public class CustomPlaceRealmProxy extends CustomPlace
        {

    @Override
    public String getPlaceName() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("CustomPlace").get("placeName"));
    }

    @Override
    public void setPlaceName(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("CustomPlace").get("placeName"), value);
    }

    @Override
    public String getPlaceId() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("CustomPlace").get("placeId"));
    }

    @Override
    public void setPlaceId(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("CustomPlace").get("placeId"), value);
    }

    @Override
    public String getRowId() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("CustomPlace").get("rowId"));
    }

    @Override
    public void setRowId(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("CustomPlace").get("rowId"), value);
    }

    @Override
    public double getLatitude() {
        realm.checkIfValid();
        // latitude and longitude use the row's double accessors; the other three fields are
        // strings.
        return (double) row.getDouble(Realm.columnIndices.get("CustomPlace").get("latitude"));
    }

    @Override
    public void setLatitude(double value) {
        realm.checkIfValid();
        row.setDouble(Realm.columnIndices.get("CustomPlace").get("latitude"), value);
    }

    @Override
    public double getLongitude() {
        realm.checkIfValid();
        return (double) row.getDouble(Realm.columnIndices.get("CustomPlace").get("longitude"));
    }

    @Override
    public void setLongitude(double value) {
        realm.checkIfValid();
        row.setDouble(Realm.columnIndices.get("CustomPlace").get("longitude"), value);
    }

    public static Table initTable(ImplicitTransaction transaction) {
        // When the table is absent, five columns are added in this order. An existing table comes
        // back with no check of its columns, which is left to validateTable.
        if (!transaction.hasTable("class_CustomPlace")) {
            Table table = transaction.getTable("class_CustomPlace");
            table.addColumn(ColumnType.STRING, "placeName");
            table.addColumn(ColumnType.STRING, "placeId");
            table.addColumn(ColumnType.STRING, "rowId");
            // The two DOUBLE columns come after the three strings, matching the order in
            // getFieldNames.
            table.addColumn(ColumnType.DOUBLE, "latitude");
            table.addColumn(ColumnType.DOUBLE, "longitude");
            return table;
        }
        return transaction.getTable("class_CustomPlace");
    }

    public static void validateTable(ImplicitTransaction transaction) {
        // A missing table is not an error here; only an existing table is checked.
        if (!transaction.hasTable("class_CustomPlace")) {
            return;
        }
        Table table = transaction.getTable("class_CustomPlace");
        // The count must be exactly five. Together with the five required names below, this means
        // a repeated name collapses in the map and then fails a Missing column check.
        if (table.getColumnCount() != 5) {
            throw new IllegalStateException("Column count does not match");
        }
        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        for (long i = 0; i < 5; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        if (!columnTypes.containsKey("placeName")) {
            throw new IllegalStateException("Missing column 'placeName'");
        }
        if (columnTypes.get("placeName") != ColumnType.STRING) {
            throw new IllegalStateException("Invalid type 'String' for column 'placeName'");
        }

        if (!columnTypes.containsKey("placeId")) {
            throw new IllegalStateException("Missing column 'placeId'");
        }
        if (columnTypes.get("placeId") != ColumnType.STRING) {
            throw new IllegalStateException("Invalid type 'String' for column 'placeId'");
        }

        if (!columnTypes.containsKey("rowId")) {
            throw new IllegalStateException("Missing column 'rowId'");
        }
        if (columnTypes.get("rowId") != ColumnType.STRING) {
            throw new IllegalStateException("Invalid type 'String' for column 'rowId'");
        }

        if (!columnTypes.containsKey("latitude")) {
            throw new IllegalStateException("Missing column 'latitude'");
        }
        // The message names the expected type, double, not the type the column actually has.
        if (columnTypes.get("latitude") != ColumnType.DOUBLE) {
            throw new IllegalStateException("Invalid type 'double' for column 'latitude'");
        }

        if (!columnTypes.containsKey("longitude")) {
            throw new IllegalStateException("Missing column 'longitude'");
        }
        if (columnTypes.get("longitude") != ColumnType.DOUBLE) {
            throw new IllegalStateException("Invalid type 'double' for column 'longitude'");
        }
    }

    public static List<String> getFieldNames() {
        // These names match the column order in initTable. The list is fixed-size, so callers
        // cannot add or remove entries.
        return Arrays.asList("placeName", "placeId", "rowId", "latitude", "longitude");
    }

    /**
     * Only present keys are written, and, as in the stream path, a null text value is skipped. A
     * value that cannot be converted throws JSONException after the earlier fields are already set.
     */
    @Override
    @SuppressWarnings("cast")
    void populateUsingJsonObject(JSONObject json) throws JSONException {
        if (json.has("placeName") && !json.isNull("placeName")) {
            setPlaceName((String) json.getString("placeName"));
        }
        if (json.has("placeId") && !json.isNull("placeId")) {
            setPlaceId((String) json.getString("placeId"));
        }
        if (json.has("rowId") && !json.isNull("rowId")) {
            setRowId((String) json.getString("rowId"));
        }
        // Unlike the three text keys, the two numeric keys are read whenever they are present,
        // with no isNull check before getDouble.
        if (json.has("latitude")) {
            setLatitude((double) json.getDouble("latitude"));
        }
        if (json.has("longitude")) {
            setLongitude((double) json.getDouble("longitude"));
        }
    }

    @Override
    @SuppressWarnings("cast")
    void populateUsingJsonStream(JsonReader reader) throws IOException {
        // The reader must be positioned at an object start. endObject leaves it just past the
        // matching closing brace.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // A value that is not consumed below, such as an unknown name or a null, goes to
            // skipValue, which keeps the next nextName on a name. A null leaves its field
            // unchanged, and if a key repeats, the last value wins.
            boolean handled = false;
            if (name.equals("placeName")) {
                if (reader.peek() != JsonToken.NULL) {
                    handled = true;
                    setPlaceName((String) reader.nextString());
                }
            } else if (name.equals("placeId")) {
                if (reader.peek() != JsonToken.NULL) {
                    handled = true;
                    setPlaceId((String) reader.nextString());
                }
            } else if (name.equals("rowId")) {
                if (reader.peek() != JsonToken.NULL) {
                    handled = true;
                    setRowId((String) reader.nextString());
                }
            } else if (name.equals("latitude")) {
                if (reader.peek() != JsonToken.NULL) {
                    handled = true;
                    // A token that cannot be read as a double makes the reader throw, with the
                    // fields set earlier in the stream already written.
                    setLatitude((double) reader.nextDouble());
                }
            } else if (name.equals("longitude")) {
                if (reader.peek() != JsonToken.NULL) {
                    handled = true;
                    setLongitude((double) reader.nextDouble());
                }
            }
            if (!handled) {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public static CustomPlace copyToRealm(Realm realm, CustomPlace object) {
        // Each call creates a new row without searching for a matching placeId or rowId, so
        // repeated copies give duplicate rows. The source object is only read.
        CustomPlace realmObject = realm.createObject(CustomPlace.class);
        realmObject.setPlaceName(object.getPlaceName());
        realmObject.setPlaceId(object.getPlaceId());
        realmObject.setRowId(object.getRowId());
        realmObject.setLatitude(object.getLatitude());
        realmObject.setLongitude(object.getLongitude());
        return realmObject;
    }

    @Override
    public String toString() {
        // The early return keeps the getters, each of which validates the realm, from running on
        // an invalid object. Valid output looks like CustomPlace =
        // [{placeName:Home},...,{longitude:2.5}].
        if (!isValid()) { return "Invalid object"; };
        return "CustomPlace = [" +
                "{placeName:" + getPlaceName() + "}," +
                "{placeId:" + getPlaceId() + "}," +
                "{rowId:" + getRowId() + "}," +
                "{latitude:" + getLatitude() + "}," +
                "{longitude:" + getLongitude() + "}" +
                "]";
    }

    @Override
    public int hashCode() {
        // Only where the row is stored feeds the hash, so editing latitude or any other field
        // leaves the hash unchanged.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // The long index is folded into an int: index 7 gives 7, and index 4294967297 gives 0 once
        // the folded value is cast.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // The exact class must match, so a plain CustomPlace never equals a proxy, whatever its
        // values.
        if (getClass() != o.getClass()) return false;
        CustomPlaceRealmProxy aCustomPlace = (CustomPlaceRealmProxy)o;

        String realmName = realm.getPath();
        String otherRealmName = aCustomPlace.realm.getPath();
        if (realmName != null ? !realmName.equals(otherRealmName) : otherRealmName != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aCustomPlace.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Two proxies are equal when they share realm path, table name and row index. This is the
        // same triple hashCode uses, so equal objects always hash alike.
        if (row.getIndex() != aCustomPlace.row.getIndex()) return false;

        return true;
    }

}

/*
 * Maps a ChatMessage onto one row of the class_ChatMessage table through the realm and row fields
 * this class inherits. Each getter and setter first calls realm.checkIfValid and then reads or
 * writes the row, at the column index found in Realm.columnIndices by class name and then field
 * name. initTable creates the nine-column table when it is absent, validateTable checks an
 * existing table against the same schema, and getFieldNames lists the fields in column order. JSON
 * input and copyToRealm both write through the setters. equals and hashCode compare where a row is
 * stored, not what it holds.
 */
package io.realm;

import android.util.JsonReader;
import android.util.JsonToken;

import com.lorvanix.model.realm.ChatMessage;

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
 * Every accessor repeats both map lookups on each call. No column index is cached in the proxy, so
 * the only thing shared between calls is the inherited realm and row.
 */
public class ChatMessageRealmProxy extends ChatMessage
        {

    @Override
    public String getMessageId() {
        // The realm check comes before the row is touched, so any failure it raises happens before
        // a read or write starts.
        realm.checkIfValid();
        // The outer key is the class name and the inner key is the field name. Both must match the
        // names initTable gives the columns.
        return (java.lang.String) row.getString(Realm.columnIndices.get("ChatMessage").get("messageId"));
    }

    @Override
    public void setMessageId(String value) {
        realm.checkIfValid();
        // The value goes straight into the row. The proxy keeps no copy of its own, so a later
        // getter reads back what is stored.
        row.setString(Realm.columnIndices.get("ChatMessage").get("messageId"), value);
    }

    @Override
    public String getUserId() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("ChatMessage").get("userId"));
    }

    @Override
    public void setUserId(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("ChatMessage").get("userId"), value);
    }

    @Override
    public String getPostId() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("ChatMessage").get("postId"));
    }

    @Override
    public void setPostId(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("ChatMessage").get("postId"), value);
    }

    @Override
    public String getMessage() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("ChatMessage").get("message"));
    }

    @Override
    public void setMessage(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("ChatMessage").get("message"), value);
    }

    @Override
    public String getMsgType() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("ChatMessage").get("msgType"));
    }

    @Override
    public void setMsgType(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("ChatMessage").get("msgType"), value);
    }

    @Override
    public String getMsgDate() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("ChatMessage").get("msgDate"));
    }

    @Override
    public void setMsgDate(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("ChatMessage").get("msgDate"), value);
    }

    @Override
    public String getPostSpecificId() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("ChatMessage").get("postSpecificId"));
    }

    @Override
    public void setPostSpecificId(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("ChatMessage").get("postSpecificId"), value);
    }

    @Override
    public String getOtherUserId() {
        realm.checkIfValid();
        return (java.lang.String) row.getString(Realm.columnIndices.get("ChatMessage").get("otherUserId"));
    }

    @Override
    public void setOtherUserId(String value) {
        realm.checkIfValid();
        row.setString(Realm.columnIndices.get("ChatMessage").get("otherUserId"), value);
    }

    @Override
    public boolean isFakeMessage() {
        realm.checkIfValid();
        // fakeMessage is the only column that is not a string; it uses the row's boolean
        // accessors.
        return (boolean) row.getBoolean(Realm.columnIndices.get("ChatMessage").get("fakeMessage"));
    }

    @Override
    public void setFakeMessage(boolean value) {
        realm.checkIfValid();
        row.setBoolean(Realm.columnIndices.get("ChatMessage").get("fakeMessage"), value);
    }

    /**
     * An existing table is returned as it is, with no check of its columns; validateTable does
     * that check separately.
     */
    public static Table initTable(ImplicitTransaction transaction) {
        if (!transaction.hasTable("class_ChatMessage")) {
            Table table = transaction.getTable("class_ChatMessage");
            // The order in which columns are added fixes their indices and matches the order in
            // getFieldNames. validateTable checks names, types and count, but not order.
            table.addColumn(ColumnType.STRING, "messageId");
            table.addColumn(ColumnType.STRING, "userId");
            table.addColumn(ColumnType.STRING, "postId");
            table.addColumn(ColumnType.STRING, "message");
            table.addColumn(ColumnType.STRING, "msgType");
            table.addColumn(ColumnType.STRING, "msgDate");
            table.addColumn(ColumnType.STRING, "postSpecificId");
            table.addColumn(ColumnType.STRING, "otherUserId");
            table.addColumn(ColumnType.BOOLEAN, "fakeMessage");
            return table;
        }
        return transaction.getTable("class_ChatMessage");
    }

    public static void validateTable(ImplicitTransaction transaction) {
        // A database that has no class_ChatMessage table passes without error, and initTable is
        // left to create it.
        if (!transaction.hasTable("class_ChatMessage")) {
            return;
        }
        Table table = transaction.getTable("class_ChatMessage");
        // The exact count of nine is the first check. A table with an extra or a missing column
        // fails here before any name is looked at.
        if (table.getColumnCount() != 9) {
            throw new IllegalStateException("Column count does not match");
        }
        Map<String, ColumnType> columnTypes = new HashMap<String, ColumnType>();
        // The count check makes the nine positions valid. With exactly nine columns and all nine
        // names required below, a repeated column name would collapse into one map entry and then
        // fail one of the Missing column checks.
        for (long i = 0; i < 9; i++) {
            columnTypes.put(table.getColumnName(i), table.getColumnType(i));
        }

        if (!columnTypes.containsKey("messageId")) {
            throw new IllegalStateException("Missing column 'messageId'");
        }
        // The quoted type in the message is the type the field expects, not the type that was
        // found.
        if (columnTypes.get("messageId") != ColumnType.STRING) {
            throw new IllegalStateException("Invalid type 'String' for column 'messageId'");
        }

        if (!columnTypes.containsKey("userId")) {
            throw new IllegalStateException("Missing column 'userId'");
        }
        if (columnTypes.get("userId") != ColumnType.STRING) {
            throw new IllegalStateException("Invalid type 'String' for column 'userId'");
        }

        if (!columnTypes.containsKey("postId")) {
            throw new IllegalStateException("Missing column 'postId'");
        }
        if (columnTypes.get("postId") != ColumnType.STRING) {
            throw new IllegalStateException("Invalid type 'String' for column 'postId'");
        }

        if (!columnTypes.containsKey("message")) {
            throw new IllegalStateException("Missing column 'message'");
        }
        if (columnTypes.get("message") != ColumnType.STRING) {
            throw new IllegalStateException("Invalid type 'String' for column 'message'");
        }

        if (!columnTypes.containsKey("msgType")) {
            throw new IllegalStateException("Missing column 'msgType'");
        }
        if (columnTypes.get("msgType") != ColumnType.STRING) {
            throw new IllegalStateException("Invalid type 'String' for column 'msgType'");
        }

        if (!columnTypes.containsKey("msgDate")) {
            throw new IllegalStateException("Missing column 'msgDate'");
        }
        if (columnTypes.get("msgDate") != ColumnType.STRING) {
            throw new IllegalStateException("Invalid type 'String' for column 'msgDate'");
        }

        if (!columnTypes.containsKey("postSpecificId")) {
            throw new IllegalStateException("Missing column 'postSpecificId'");
        }
        if (columnTypes.get("postSpecificId") != ColumnType.STRING) {
            throw new IllegalStateException("Invalid type 'String' for column 'postSpecificId'");
        }

        if (!columnTypes.containsKey("otherUserId")) {
            throw new IllegalStateException("Missing column 'otherUserId'");
        }
        if (columnTypes.get("otherUserId") != ColumnType.STRING) {
            throw new IllegalStateException("Invalid type 'String' for column 'otherUserId'");
        }

        if (!columnTypes.containsKey("fakeMessage")) {
            throw new IllegalStateException("Missing column 'fakeMessage'");
        }
        // This is the one BOOLEAN check; the other eight columns must be STRING.
        if (columnTypes.get("fakeMessage") != ColumnType.BOOLEAN) {
            throw new IllegalStateException("Invalid type 'boolean' for column 'fakeMessage'");
        }
    }

    public static List<String> getFieldNames() {
        // The names are listed in the same order as the columns in initTable. Arrays.asList
        // returns a fixed-size list, so callers cannot add or remove entries.
        return Arrays.asList("messageId", "userId", "postId", "message", "msgType", "msgDate", "postSpecificId", "otherUserId", "fakeMessage");
    }

    @Override
    @SuppressWarnings("cast")
    void populateUsingJsonObject(JSONObject json) throws JSONException {
        // A key missing from the object leaves its field unchanged. Keys are applied in this fixed
        // order, so for {"userId":"u1","fakeMessage":"x"} userId is written first, and then
        // getBoolean throws JSONException with userId already changed.
        if (json.has("messageId")) {
            setMessageId((String) json.getString("messageId"));
        }
        if (json.has("userId")) {
            setUserId((String) json.getString("userId"));
        }
        if (json.has("postId")) {
            setPostId((String) json.getString("postId"));
        }
        if (json.has("message")) {
            setMessage((String) json.getString("message"));
        }
        if (json.has("msgType")) {
            setMsgType((String) json.getString("msgType"));
        }
        if (json.has("msgDate")) {
            setMsgDate((String) json.getString("msgDate"));
        }
        if (json.has("postSpecificId")) {
            setPostSpecificId((String) json.getString("postSpecificId"));
        }
        if (json.has("otherUserId")) {
            setOtherUserId((String) json.getString("otherUserId"));
        }
        if (json.has("fakeMessage")) {
            setFakeMessage((boolean) json.getBoolean("fakeMessage"));
        }
    }

    @Override
    @SuppressWarnings("cast")
    void populateUsingJsonStream(JsonReader reader) throws IOException {
        // beginObject and endObject bracket the loop. The reader must be at the start of an
        // object, and afterwards it stands just past that object's closing brace.
        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // The flag records whether the value was consumed. An unknown name or an explicit null
            // is passed to skipValue, so the next nextName call lands on a name. A null therefore
            // leaves its field as it was, and a repeated key is applied each time, so the last
            // value wins.
            boolean handled = false;
            if (name.equals("messageId")) {
                if (reader.peek() != JsonToken.NULL) {
                    handled = true;
                    setMessageId((String) reader.nextString());
                }
            } else if (name.equals("userId")) {
                if (reader.peek() != JsonToken.NULL) {
                    handled = true;
                    setUserId((String) reader.nextString());
                }
            } else if (name.equals("postId")) {
                if (reader.peek() != JsonToken.NULL) {
                    handled = true;
                    setPostId((String) reader.nextString());
                }
            } else if (name.equals("message")) {
                if (reader.peek() != JsonToken.NULL) {
                    handled = true;
                    setMessage((String) reader.nextString());
                }
            } else if (name.equals("msgType")) {
                if (reader.peek() != JsonToken.NULL) {
                    handled = true;
                    setMsgType((String) reader.nextString());
                }
            } else if (name.equals("msgDate")) {
                if (reader.peek() != JsonToken.NULL) {
                    handled = true;
                    setMsgDate((String) reader.nextString());
                }
            } else if (name.equals("postSpecificId")) {
                if (reader.peek() != JsonToken.NULL) {
                    handled = true;
                    setPostSpecificId((String) reader.nextString());
                }
            } else if (name.equals("otherUserId")) {
                if (reader.peek() != JsonToken.NULL) {
                    handled = true;
                    setOtherUserId((String) reader.nextString());
                }
            } else if (name.equals("fakeMessage")) {
                if (reader.peek() != JsonToken.NULL) {
                    handled = true;
                    // If the token is not a boolean, the reader throws and parsing stops partway
                    // through the object; fields set earlier in the stream stay written.
                    setFakeMessage((boolean) reader.nextBoolean());
                }
            }
            if (!handled) {
                reader.skipValue();
            }
        }
        reader.endObject();
    }

    public static ChatMessage copyToRealm(Realm realm, ChatMessage object) {
        // Each call creates a new object; nothing searches for an existing row with the same
        // messageId, so copying the same source twice gives two rows. The source is only read, and
        // the managed copy is returned.
        ChatMessage realmObject = realm.createObject(ChatMessage.class);
        realmObject.setMessageId(object.getMessageId());
        realmObject.setUserId(object.getUserId());
        realmObject.setPostId(object.getPostId());
        realmObject.setMessage(object.getMessage());
        realmObject.setMsgType(object.getMsgType());
        realmObject.setMsgDate(object.getMsgDate());
        realmObject.setPostSpecificId(object.getPostSpecificId());
        realmObject.setOtherUserId(object.getOtherUserId());
        realmObject.setFakeMessage(object.isFakeMessage());
        return realmObject;
    }

    @Override
    public String toString() {
        // Checking validity first keeps the getters below, each of which calls realm.checkIfValid,
        // from running on an invalid object.
        if (!isValid()) { return "Invalid object"; };
        // The output takes the form ChatMessage =
        // [{messageId:m1},{userId:u1},...,{fakeMessage:false}]. A null string shows as null
        // because of string concatenation.
        return "ChatMessage = [" +
                "{messageId:" + getMessageId() + "}," +
                "{userId:" + getUserId() + "}," +
                "{postId:" + getPostId() + "}," +
                "{message:" + getMessage() + "}," +
                "{msgType:" + getMsgType() + "}," +
                "{msgDate:" + getMsgDate() + "}," +
                "{postSpecificId:" + getPostSpecificId() + "}," +
                "{otherUserId:" + getOtherUserId() + "}," +
                "{fakeMessage:" + isFakeMessage() + "}" +
                "]";
    }

    @Override
    public int hashCode() {
        // The hash is built only from the realm path, the table name and the row index. Two
        // proxies on the same row hash alike, and editing fields does not change the hash.
        String realmName = realm.getPath();
        String tableName = row.getTable().getName();
        long rowIndex = row.getIndex();

        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // The two halves of the long index are folded into an int. Index 5 gives 5, and index
        // 4294967297 (high half 1, low half 1) gives 4294967297 ^ 1 = 4294967296, which casts to
        // 0.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // An exact class match is required, so a plain ChatMessage that is not a proxy never
        // equals a proxy, even with identical field values.
        if (getClass() != o.getClass()) return false;
        ChatMessageRealmProxy aChatMessage = (ChatMessageRealmProxy)o;

        String realmName = realm.getPath();
        String otherRealmName = aChatMessage.realm.getPath();
        if (realmName != null ? !realmName.equals(otherRealmName) : otherRealmName != null) return false;

        String tableName = row.getTable().getName();
        String otherTableName = aChatMessage.row.getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // Equality ends at location. Same realm path, same table name and same row index mean
        // equal, whatever the fields hold, which matches hashCode.
        if (row.getIndex() != aChatMessage.row.getIndex()) return false;

        return true;
    }

}

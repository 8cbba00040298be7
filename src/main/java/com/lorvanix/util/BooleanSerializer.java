/*
 * Gson serializer that writes each Boolean as the JSON string "1" for true or "0" for false, so
 * the output holds quoted digits rather than JSON booleans.
 */
package com.lorvanix.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Boolean serializer for Gson
 *
 */
public class BooleanSerializer implements JsonSerializer<Boolean> {

    @Override
    public JsonElement serialize(Boolean src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src ? "1" : "0");
    }
}

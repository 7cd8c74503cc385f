/*
 * One Gson deserializer class serves both date types. The kind fixed at construction picks which
 * GsonUtil method reads the JSON.
 */
package com.pelmerel.roilab.assets;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;

import java.lang.reflect.Type;

/**
 * Reads the date types GsonUtil registers: kind 0 a LocalDateTime, kind 1 a ZonedDateTime.
 */
public final class DateTypeDeserializer implements JsonDeserializer<Object> {
    private final int kind;

    public DateTypeDeserializer(int kind) {
        this.kind = kind;
    }

    @Override
    public Object deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // Only 0 selects LocalDateTime; 1 and any other value fall through to ZonedDateTime.
        if (this.kind == 0) {
            return GsonUtil.deserializeLocalDateTime(json, typeOfT, context);
        }
        return GsonUtil.deserializeZonedDateTime(json, typeOfT, context);
    }
}

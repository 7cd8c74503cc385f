/*
 * Does for writing what DateTypeDeserializer does for reading: the kind fixed at construction
 * picks which GsonUtil method turns the value into JSON.
 */
package com.pelmerel.roilab.assets;

import com.google.gson.JsonElement;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZonedDateTime;

/**
 * Writes the date types GsonUtil registers: kind 0 a LocalDateTime, kind 1 a ZonedDateTime.
 */
public final class DateTypeSerializer implements JsonSerializer<Object> {
    private final int kind;

    public DateTypeSerializer(int kind) {
        this.kind = kind;
    }

    @Override
    public JsonElement serialize(Object src, Type typeOfSrc, JsonSerializationContext context) {
        // The casts assume the serializer was registered for the type its kind names; any kind but
        // 0 treats src as a ZonedDateTime, and a value of the other type throws
        // ClassCastException.
        if (this.kind == 0) {
            return GsonUtil.serializeLocalDateTime((LocalDateTime) src, typeOfSrc, context);
        }
        return GsonUtil.serializeZonedDateTime((ZonedDateTime) src, typeOfSrc, context);
    }
}

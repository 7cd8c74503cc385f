/*
 * Converts threetenbp date-times to and from JSON strings. LocalDateTime goes through the ISO
 * date-time formatter and ZonedDateTime through the ISO zoned formatter. Each serializer wraps the
 * formatted text in a JSON string primitive, and each deserializer reads the element's string and
 * parses it back. The four static methods have the parameter shapes of Gson's serializer and
 * deserializer callbacks. create builds a Gson with a serializer and a deserializer registered for
 * both types.
 */
package com.pelmerel.roilab.assets;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.threeten.bp.LocalDateTime;
import org.threeten.bp.ZonedDateTime;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;

import org.threeten.bp.format.DateTimeFormatter;

import org.threeten.bp.jdk8.Jdk8Methods;

public final class GsonUtil {
    /**
     * All members are static, and the private constructor leaves INSTANCE as the only object.
     */
    public static final GsonUtil INSTANCE = new GsonUtil();

    private GsonUtil() {
    }

    // 날짜정보(f)를 포맷터 i로 To-Json변환하는 메쏘드.
    public static final JsonElement serializeLocalDateTime(LocalDateTime src, Type typeOfSrc, JsonSerializationContext context) {
        // The output has no offset or zone part, since a LocalDateTime carries neither.
        DateTimeFormatter formatter = DateTimeFormatter.ISO_DATE_TIME;
        Jdk8Methods.requireNonNull(formatter, "formatter");
        String text = formatter.format(src);

        return new JsonPrimitive(text);
    }

    // Json문자열을 포맷터 i로 날짜정보(f)로 From-Json변환하는 메쏘드.
    public static final LocalDateTime deserializeLocalDateTime(JsonElement json, Type typeOfT, JsonDeserializationContext context){
        String s = json.getAsString();

        DateTimeFormatter formatter = DateTimeFormatter.ISO_DATE_TIME;

        Jdk8Methods.requireNonNull(formatter, "formatter");

        // ISO_DATE_TIME also accepts an optional offset and zone, which LocalDateTime.FROM drops,
        // keeping only the local date and time; text that does not match throws
        // DateTimeParseException.
        LocalDateTime date = formatter.parse(s, LocalDateTime.FROM);

        return date;
    }

    // 날짜정보(f)를 포맷터 h로 To-Json변환하는 메쏘드.
    public static final JsonElement serializeZonedDateTime(ZonedDateTime src, Type typeOfT, JsonSerializationContext context){
        DateTimeFormatter formatter = DateTimeFormatter.ISO_ZONED_DATE_TIME;

        Jdk8Methods.requireNonNull(formatter, "formatter");
        // The output always includes the offset, and adds the zone ID in brackets only when the
        // zone is a region rather than a plain offset.
        String text = formatter.format(src);

        return new JsonPrimitive(text);
    }

    // Json문자열을 포맷터 h로 날짜시간정보(s_2)로 From-Json변환하는 메쏘드.
    public static final ZonedDateTime deserializeZonedDateTime(JsonElement json, Type typeOfT, JsonDeserializationContext context)  {
        String s = json.getAsString();

        DateTimeFormatter formatter = DateTimeFormatter.ISO_ZONED_DATE_TIME;
        Jdk8Methods.requireNonNull(formatter, "formatter");

        // The text must carry an offset, while the bracketed zone ID is optional; anything else
        // throws DateTimeParseException.
        ZonedDateTime jsonElement = formatter.parse(s, ZonedDateTime.FROM);

        return jsonElement;
    }

    /**
     * Builds a new Gson on every call and caches nothing, registering a serializer and a
     * deserializer object separately for each of the two date-time types.
     */
    public static final Gson create(){
        GsonBuilder builder = new GsonBuilder();

        // f 타입 변환을 위한 직렬화/역직렬화 등록.
        builder.registerTypeAdapter(LocalDateTime.class, new DateTypeSerializer(0));
        builder.registerTypeAdapter(LocalDateTime.class, new DateTypeDeserializer(0));

        // s_2 타입 변환을 위한 직렬화/역직렬화 등록.
        builder.registerTypeAdapter(ZonedDateTime.class, new DateTypeSerializer(1));
        builder.registerTypeAdapter(ZonedDateTime.class, new DateTypeDeserializer(1));

        Gson gson = builder.create();
        return gson;
    }

}

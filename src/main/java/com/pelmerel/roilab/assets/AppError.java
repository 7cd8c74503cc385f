/*
 * Carries an error category and an optional message, with a mapping from HTTP status codes to
 * categories; the int constructor maps the code through the companion and leaves the message null.
 */
package com.pelmerel.roilab.assets;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import kotlin.enums.EnumEntriesKt;

import kotlin.enums.EnumEntries;

public final class AppError {

    public static final Companion Companion = new Companion((DefaultConstructorMarker) null);
    private final Type type;
    private final String message;

    public AppError(Type type, String message) {
        Intrinsics.checkNotNullParameter(type, "type");
        this.type = type;
        this.message = message;
    }

    public AppError(Type type) {
        this(type, null);
    }

    /**
     * Default-argument constructor: bit 2 in the mask means the message was omitted, so it becomes
     * null whatever str holds. Example: mask 2 with str "x" gives a null message, while mask 0
     * keeps "x".
     */
    public AppError(Type type, String str, int i, DefaultConstructorMarker defaultConstructorMarker) {
        this(type, (i & 2) != 0 ? null : str);
    }

    public AppError(int code) {
        this(Companion.mappingError(code), (String) null, 2, (DefaultConstructorMarker) null);
    }

    public final String getMessage() {
        return this.message;
    }

    public final Type getType() {
        return this.type;
    }

    public String toString() {
        // An absent message prints as null, e.g. "APIError: NotFound, null".
        return "APIError: " + this.type + ", " + this.message;
    }

    public enum Type {
        Common,
        NetworkNotAvailable,
        UpdateRequired,
        NotFound,
        BadParameter,
        NoPermission;

        private static final EnumEntries $ENTRIES = EnumEntriesKt.enumEntries(values());

        public static EnumEntries getEntries() {
            return $ENTRIES;
        }
    }

    public static final class Companion {

        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }

        /**
         * Only 400, 403 and 404 get their own categories, and every other code, such as 500 or 0,
         * maps to Common. NetworkNotAvailable and UpdateRequired are never produced here.
         */
        public final Type mappingError(int code) {
            switch (code) {
                default:
                    return Type.Common;
                case 400:
                    return Type.BadParameter;
                case 403:
                    return Type.NoPermission;
                case 404:
                    return Type.NotFound;
            }
        }
    }
}

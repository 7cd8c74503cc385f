package com.pelmerel.roilab.assets;

import java.lang.reflect.Type;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import q4.f;
import q4.s_2;

import t3.l_2;
import t3.m;
import t3.o_2;
import t3.p_2;
import t3.t_2;
import t3.u_2;

import v3.g_2;

import w3.n_2;
import w3.q_2;

/**
 * Stateless holder: the date conversions are static methods, and create builds a new instance on
 * every call with nothing cached.
 */
public final class GsonUtil {
    public static final GsonUtil INSTANCE = new GsonUtil();

    private GsonUtil() {
    }

    // 날짜정보(f)를 포맷터 i로 To-Json변환하는 메쏘드.
    public static final p_2 serializeWithFormatterI(f src, Type typeOfSrc, u_2 context) {
        s4.b_2 formatter = s4.b_2.i;
        f2.a_2.B(formatter, "formatter");
        String a = formatter.a(src);

        return new t_2(a);
    }

    // Json문자열을 포맷터 i로 날짜정보(f)로 From-Json변환하는 메쏘드.
    public static final f deserializeWithFormatterI(p_2 json, Type typeOfT, o_2 context){
        String s = json.e();

        s4.b_2 formatter = s4.b_2.i;
        f date = f.e;

        f2.a_2.B(formatter, "formatter");

        // The result is cast to f, so a formatter returning any other type fails here with
        // ClassCastException.
        Object jsonElement = formatter.b(s, f.g);

        return (f) jsonElement;
    }

    // 날짜정보(f)를 포맷터 h로 To-Json변환하는 메쏘드.
    public static final p_2 serializeWithFormatterH(f src, Type typeOfT, u_2 context){
        s4.b_2 formatter = s4.b_2.h;

        f2.a_2.B(formatter, "formatter");
        String a = formatter.a(src);

        return new t_2(a);
    }

    // Json문자열을 포맷터 h로 날짜시간정보(s_2)로 From-Json변환하는 메쏘드.
    public static final s_2 deserializeWithFormatterH(p_2 json, Type typeOfT, o_2 context)  {
        String s = json.e();

        s4.b_2 formatter = s4.b_2.h;
        f2.a_2.B(formatter, "formatter");

        // The cast to s_2 throws ClassCastException if the formatter returns another type.
        s_2 jsonElement = (s_2) formatter.b(s, s_2.f_2);

        return jsonElement;
    }

    public final l_2 create(){
        m builder = new m();

        // f 타입 변환을 위한 직렬화/역직렬화 등록.
        builder.a(f.class, new DateTypeSerializer(0));
        // Each serializer and deserializer pair takes the same argument: 0 for f, 1 for s_2. Keep
        // the two in step when changing either.
        builder.a(f.class, new DateTypeDeserializer(0));

        // s_2 타입 변환을 위한 직렬화/역직렬화 등록.
        builder.a(s_2.class, new DateTypeSerializer(1));
        builder.a(s_2.class, new DateTypeDeserializer(1));

        // Leaves room for the up to three date factories added below. For example, 2 + 2 entries
        // give capacity 7.
        int capacity = (builder.f).size() + (builder.e).size() + 3;
        ArrayList list = new ArrayList(capacity);

        // Entries from builder.e come first in reverse registration order, then builder.f, also
        // reversed. So within each group the later registrations come first.
        list.addAll(builder.e);
        Collections.reverse(list);
        ArrayList list2 = new ArrayList(builder.f);
        Collections.reverse(list2);
        list.addAll(list2);
        // 두 날짜 스타일 값이 모두 2가 아니면 날짜 타입 어댑터 팩토리를 추가.
        int dateStyle = builder.g;
        // The three date factories are added only when builder.g and builder.h both differ from 2.
        if (dateStyle != 2) {
            int timeStyle = builder.h;
            if (timeStyle != 2) {
                t3.a_2 dateAdapter = new t3.a_2(dateStyle, timeStyle, Date.class);
                t3.a_2 timestampAdapter = new t3.a_2(dateStyle, timeStyle, Timestamp.class);
                t3.a_2 defaultDateTypeAdapter2 = new t3.a_2(dateStyle, timeStyle, java.sql.Date.class);

                // Date, Timestamp, java.sql.Date 변환을 위한 팩토리 추가.
                n_2 adapterFactory = q_2.a;
                n_2 SingleTypeFactory2 = new n_2(Date.class, dateAdapter, 0);
                list.add(SingleTypeFactory2);


                n_2 SingleTypeFactory3 = new n_2(Timestamp.class, timestampAdapter, 0);
                list.add(SingleTypeFactory3);

                n_2 SingleTypeFactory4 = new n_2(java.sql.Date.class, defaultDateTypeAdapter2, 0);
                list.add(SingleTypeFactory4);
            }
        }

        Object defaults = l_2.g;
        t3.b_2 fieldNamingPolicy = builder.c;
        HashMap arg4 = builder.d;
        int longPolicy = builder.b;
        g_2 version = builder.a;
        boolean jsonFormatPolicy = builder.i;

        l_2 gson = new l_2(version, fieldNamingPolicy, arg4, jsonFormatPolicy, longPolicy, list);
        return gson;
    }

}

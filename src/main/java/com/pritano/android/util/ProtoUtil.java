/*
 * Converts protobuf lite messages to and from Base64 strings and raw byte arrays, one at a time or
 * as lists. Decoders take an instance of the target type only to get a fresh builder for that
 * type, merge the bytes into it and build. A parse failure is logged and gives null. The list
 * decoders drop those nulls, so the result can be shorter than the input and its indexes may not
 * line up with it.
 */
package com.pritano.android.util;

import android.util.Base64;

import com.pritano.android.base.Clog;
import com.google.protobuf.GeneratedMessageLite;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.ArrayList;
import java.util.List;

public class ProtoUtil {
    public static String encodeBase64(GeneratedMessageLite proto) {
        // Base64.DEFAULT pads the output and breaks lines every 76 characters; the decoders use
        // the same flag.
        return Base64.encodeToString(proto.toByteString().toByteArray(), Base64.DEFAULT);
    }

    public static List<String> encodeBase64(List<? extends GeneratedMessageLite> protos) {
        List<String> result = new ArrayList<String>();
        for (GeneratedMessageLite proto : protos) {
            result.add(encodeBase64(proto));
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static <T extends GeneratedMessageLite> T decodeBase64(String data, T protoType) {
        T proto = null;
        try {
            proto = (T) protoType.newBuilderForType()
                    .mergeFrom(Base64.decode(data, Base64.DEFAULT))
                    .build();
        } catch (InvalidProtocolBufferException e) {
            Clog.e("Failed to decode Proto from String: " + e);
        }
        return proto;
    }

    public static <T extends GeneratedMessageLite> List<T> decodeBase64(List<String> dataList,
            T protoType) {
        List<T> result = new ArrayList<T>();
        for (String data : dataList) {
            T proto = decodeBase64(data, protoType);
            // A failed decode is skipped, so for example three inputs with one bad entry give a
            // list of two.
            if (proto != null) {
                result.add(proto);
            }
        }
        return result;
    }

    public static List<byte[]> encode(List<? extends GeneratedMessageLite> protos) {
        List<byte[]> result = new ArrayList<byte[]>();
        for (GeneratedMessageLite proto : protos) {
            // Encodes to raw bytes in input order, one array per message.
            result.add(proto.toByteArray());
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    public static <T extends GeneratedMessageLite> T decode(byte[] data, T protoType) {
        T proto = null;
        try {
            proto = (T) protoType.newBuilderForType()
                    .mergeFrom(data)
                    .build();
        } catch (InvalidProtocolBufferException e) {
            Clog.e("Failed to decode Proto from String: " + e);
        }
        return proto;
    }

    public static <T extends GeneratedMessageLite> List<T> decode(List<byte[]> datas,
            T protoType) {
        List<T> result = new ArrayList<T>();
        for (byte[] data : datas) {
            T proto = decode(data, protoType);
            if (proto != null) {
                result.add(proto);
            }
        }
        return result;
    }
}

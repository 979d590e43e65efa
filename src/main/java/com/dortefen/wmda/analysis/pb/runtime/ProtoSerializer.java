package com.dortefen.wmda.analysis.pb.runtime;

import com.google.protobuf.nano.MessageNano;

/**
 * 消息序列化入口（protobuf nano 运行时）
 */
public final class ProtoSerializer {

    private ProtoSerializer() {
    }

    public static byte[] toByteArray(MessageNano message) {
        return MessageNano.toByteArray(message);
    }
}

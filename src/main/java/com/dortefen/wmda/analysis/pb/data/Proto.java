package com.dortefen.wmda.analysis.pb.data;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * 消息类共用的读写辅助：空串与 null 的字符串字段不写出；重复消息字段跳过 null 元素
 */
final class Proto {

    private Proto() {
    }

    static void writeString(CodedOutputByteBufferNano output, int field, String value) throws IOException {
        if (value != null && !value.isEmpty()) {
            output.writeString(field, value);
        }
    }

    static int stringSize(int field, String value) {
        if (value != null && !value.isEmpty()) {
            return CodedOutputByteBufferNano.computeStringSize(field, value);
        }
        return 0;
    }

    static void writeMessages(CodedOutputByteBufferNano output, int field, MessageNano[] values) throws IOException {
        if (values != null) {
            for (MessageNano value : values) {
                if (value != null) {
                    output.writeMessage(field, value);
                }
            }
        }
    }

    static int messagesSize(int field, MessageNano[] values) {
        int size = 0;
        if (values != null) {
            for (MessageNano value : values) {
                if (value != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(field, value);
                }
            }
        }
        return size;
    }

    /**
     * 读出连续的同号重复消息字段，追加到 array 后返回（首个元素的 tag 已被读出）
     */
    static <T extends MessageNano> T[] readMessages(CodedInputByteBufferNano input, int tag, T[] array,
            MessageFactory<T> factory) throws IOException {
        int count = WireFormatNano.getRepeatedFieldArrayLength(input, tag);
        int i = array == null ? 0 : array.length;
        T[] newArray = factory.newArray(i + count);
        if (i != 0) {
            System.arraycopy(array, 0, newArray, 0, i);
        }
        for (; i < newArray.length - 1; i++) {
            newArray[i] = factory.create();
            input.readMessage(newArray[i]);
            input.readTag();
        }
        newArray[i] = factory.create();
        input.readMessage(newArray[i]);
        return newArray;
    }

    interface MessageFactory<T extends MessageNano> {
        T create();

        T[] newArray(int size);
    }
}

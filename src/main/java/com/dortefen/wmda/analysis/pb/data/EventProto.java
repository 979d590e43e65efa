package com.dortefen.wmda.analysis.pb.data;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * 事件消息（protobuf nano）：Event 为一条事件，Custom 为自定义事件的页面与属性
 */
public interface EventProto {

    final class Event extends MessageNano {
        public String actionID;
        public String session;
        public int eventType;
        public long timestamp;
        public String id;
        public Custom custom;

        public Event() {
            clear();
        }

        public Event clear() {
            actionID = "";
            session = "";
            eventType = 0;
            timestamp = 0L;
            id = "";
            custom = null;
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            Proto.writeString(output, 1, actionID);
            Proto.writeString(output, 2, session);
            if (eventType != 0) {
                output.writeInt32(3, eventType);
            }
            if (timestamp != 0L) {
                output.writeInt64(4, timestamp);
            }
            Proto.writeString(output, 5, id);
            if (custom != null) {
                output.writeMessage(6, custom);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize() + Proto.stringSize(1, actionID)
                    + Proto.stringSize(2, session) + Proto.stringSize(5, id);
            if (eventType != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(3, eventType);
            }
            if (timestamp != 0L) {
                size += CodedOutputByteBufferNano.computeInt64Size(4, timestamp);
            }
            if (custom != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(6, custom);
            }
            return size;
        }

        @Override
        public Event mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        actionID = input.readString();
                        break;
                    case 18:
                        session = input.readString();
                        break;
                    case 24:
                        eventType = input.readInt32();
                        break;
                    case 32:
                        timestamp = input.readInt64();
                        break;
                    case 42:
                        id = input.readString();
                        break;
                    case 50:
                        if (custom == null) {
                            custom = new Custom();
                        }
                        input.readMessage(custom);
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        public static Event parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
            return MessageNano.mergeFrom(new Event(), data);
        }
    }

    final class Custom extends MessageNano {
        public String pageId;
        public BaseProto.Attribute[] kv;

        public Custom() {
            clear();
        }

        public Custom clear() {
            pageId = "";
            kv = new BaseProto.Attribute[0];
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            Proto.writeString(output, 1, pageId);
            Proto.writeMessages(output, 2, kv);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            return super.computeSerializedSize() + Proto.stringSize(1, pageId) + Proto.messagesSize(2, kv);
        }

        @Override
        public Custom mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        pageId = input.readString();
                        break;
                    case 18:
                        kv = Proto.readMessages(input, 18, kv, ATTRIBUTES);
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }

        private static final Proto.MessageFactory<BaseProto.Attribute> ATTRIBUTES =
                new Proto.MessageFactory<BaseProto.Attribute>() {
                    @Override
                    public BaseProto.Attribute create() {
                        return new BaseProto.Attribute();
                    }

                    @Override
                    public BaseProto.Attribute[] newArray(int size) {
                        return new BaseProto.Attribute[size];
                    }
                };
    }
}

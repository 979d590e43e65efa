/*
 * Wire messages for the two server calls: Report carries a batch of events plus shared Base info,
 * and Regist asks for a device UUID. Each has a Response with a status and a description; Regist's
 * Response also carries a uuid and a flag. Every message clears to defaults when built. writeTo
 * and computeSerializedSize cover the same fields. mergeFrom switches on raw tags and skips fields
 * it does not know, so extra fields from the server don't break parsing.
 */
package com.dortefen.wmda.analysis.pb.data;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.InvalidProtocolBufferNanoException;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * 接口消息（protobuf nano）：Report 为事件上报，Regist 为设备 UUID 注册
 */
public interface ApiProto {

    interface Report {

        /**
         * Upload body: field 1 v, repeated field 2 events, field 3 base, field 4 first.
         */
        final class Request extends MessageNano {
            public int v;
            public EventProto.Event[] events;
            public BaseProto.Base base;
            public boolean first;

            public Request() {
                clear();
            }

            public Request clear() {
                v = 0;
                events = new EventProto.Event[0];
                base = null;
                first = false;
                // -1 marks the cached size as stale, so the next getSerializedSize call recomputes
                // it from the fields just reset.
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                // Zero and false are the proto3 defaults and are left off the wire; a reader that
                // sees no field 1 gets 0 back, so nothing is lost.
                if (v != 0) {
                    output.writeInt32(1, v);
                }
                // clear leaves events as an empty array, not null, and the helper writes its
                // elements under field number 2.
                Proto.writeMessages(output, 2, events);
                if (base != null) {
                    output.writeMessage(3, base);
                }
                if (first) {
                    // When set, this costs two bytes: tag 32 and a one-byte varint.
                    output.writeBool(4, first);
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                // Has to match what writeTo emits, field by field, because the output buffer is
                // sized from this value.
                int size = super.computeSerializedSize() + Proto.messagesSize(2, events);
                if (v != 0) {
                    // The tag byte plus the varint; for example v = 1 takes 2 bytes, and a
                    // negative v takes 11 because negative int32 values are sign-extended to ten
                    // varint bytes.
                    size += CodedOutputByteBufferNano.computeInt32Size(1, v);
                }
                if (base != null) {
                    size += CodedOutputByteBufferNano.computeMessageSize(3, base);
                }
                if (first) {
                    size += CodedOutputByteBufferNano.computeBoolSize(4, first);
                }
                return size;
            }

            @Override
            public Request mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    // readTag returns 0 at the end of the input, which ends the loop with the
                    // fields read so far.
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        // A tag is the field number times 8 plus the wire type: 8 is field 1
                        // varint, 18 field 2 length-delimited, 26 field 3 length-delimited, 32
                        // field 4 varint.
                        case 8:
                            v = input.readInt32();
                            break;
                        case 18:
                            // The EVENTS factory supplies new Event objects and arrays to the
                            // helper, which is given the tag 18 it is handling.
                            events = Proto.readMessages(input, 18, events, EVENTS);
                            break;
                        case 26:
                            // A repeated field 3 merges into the existing Base instead of
                            // replacing it, as protobuf merge rules require.
                            if (base == null) {
                                base = new BaseProto.Base();
                            }
                            input.readMessage(base);
                            break;
                        case 32:
                            first = input.readBool();
                            break;
                        default:
                            // Unknown fields are skipped and dropped; false comes back only for an
                            // end-group tag, which ends this message.
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                    }
                }
            }

            public static Request parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                // Throws InvalidProtocolBufferNanoException for truncated or malformed bytes
                // instead of returning a partial message.
                return MessageNano.mergeFrom(new Request(), data);
            }

            /**
             * One shared factory with no state, so decoding doesn't create a new one on each call.
             */
            private static final Proto.MessageFactory<EventProto.Event> EVENTS =
                    new Proto.MessageFactory<EventProto.Event>() {
                        @Override
                        public EventProto.Event create() {
                            return new EventProto.Event();
                        }

                        @Override
                        public EventProto.Event[] newArray(int size) {
                            return new EventProto.Event[size];
                        }
                    };
        }

        /**
         * Report reply: field 1 status and field 2 desc.
         */
        final class Response extends MessageNano {
            public int status;
            public String desc;

            public Response() {
                clear();
            }

            public Response clear() {
                status = 0;
                desc = "";
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                // status is omitted when 0, so a reply without field 1 decodes to status 0.
                if (status != 0) {
                    output.writeInt32(1, status);
                }
                Proto.writeString(output, 2, desc);
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                // desc goes through the same helper as in writeTo, so its size and its bytes stay
                // in step.
                int size = super.computeSerializedSize() + Proto.stringSize(2, desc);
                if (status != 0) {
                    size += CodedOutputByteBufferNano.computeInt32Size(1, status);
                }
                return size;
            }

            @Override
            public Response mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        // 8 is field 1 as a varint; 18 is field 2 as a length-delimited string.
                        case 8:
                            status = input.readInt32();
                            break;
                        case 18:
                            desc = input.readString();
                            break;
                        default:
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                    }
                }
            }

            public static Response parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new Response(), data);
            }
        }
    }

    interface Regist {

        /**
         * Registration body: field 1 v and field 2 base. Here base is field 2, so its tag is 18,
         * not 26 as in Report.Request.
         */
        final class Request extends MessageNano {
            public int v;
            public BaseProto.Base base;

            public Request() {
                clear();
            }

            public Request clear() {
                v = 0;
                base = null;
                // Invalidates the cached size, as in the other messages.
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                if (v != 0) {
                    output.writeInt32(1, v);
                }
                if (base != null) {
                    output.writeMessage(2, base);
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                int size = super.computeSerializedSize();
                if (v != 0) {
                    size += CodedOutputByteBufferNano.computeInt32Size(1, v);
                }
                if (base != null) {
                    // Counts the tag, the length varint and the nested Base's own size.
                    size += CodedOutputByteBufferNano.computeMessageSize(2, base);
                }
                return size;
            }

            @Override
            public Request mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 8:
                            v = input.readInt32();
                            break;
                        // 18 here is field 2 length-delimited, which is base; in Report the same
                        // tag means events.
                        case 18:
                            // A repeated field 2 merges into the Base already read.
                            if (base == null) {
                                base = new BaseProto.Base();
                            }
                            input.readMessage(base);
                            break;
                        default:
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                    }
                }
            }

            public static Request parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new Request(), data);
            }
        }

        /**
         * Registration reply: field 1 status, field 2 desc, field 3 uuid, field 4 flag.
         */
        final class Response extends MessageNano {
            public int status;
            public String desc;
            public String uuid;
            public int flag;

            public Response() {
                clear();
            }

            public Response clear() {
                status = 0;
                desc = "";
                uuid = "";
                flag = 0;
                cachedSize = -1;
                return this;
            }

            @Override
            public void writeTo(CodedOutputByteBufferNano output) throws IOException {
                if (status != 0) {
                    output.writeInt32(1, status);
                }
                // Both strings are written in field order before flag, which is the conventional
                // order; readers accept fields in any order.
                Proto.writeString(output, 2, desc);
                Proto.writeString(output, 3, uuid);
                // flag is omitted when 0 like status, so a reply without field 4 decodes to flag
                // 0.
                if (flag != 0) {
                    output.writeInt32(4, flag);
                }
                super.writeTo(output);
            }

            @Override
            protected int computeSerializedSize() {
                // Both strings are counted with the same helper that writeTo uses; the int fields
                // are added below only when non-zero.
                int size = super.computeSerializedSize() + Proto.stringSize(2, desc) + Proto.stringSize(3, uuid);
                if (status != 0) {
                    size += CodedOutputByteBufferNano.computeInt32Size(1, status);
                }
                if (flag != 0) {
                    size += CodedOutputByteBufferNano.computeInt32Size(4, flag);
                }
                return size;
            }

            @Override
            public Response mergeFrom(CodedInputByteBufferNano input) throws IOException {
                while (true) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            return this;
                        case 8:
                            status = input.readInt32();
                            break;
                        case 18:
                            desc = input.readString();
                            break;
                        // 26 is field 3 length-delimited (uuid) and 32 is field 4 varint (flag).
                        case 26:
                            uuid = input.readString();
                            break;
                        case 32:
                            flag = input.readInt32();
                            break;
                        default:
                            if (!WireFormatNano.parseUnknownField(input, tag)) {
                                return this;
                            }
                            break;
                    }
                }
            }

            public static Response parseFrom(byte[] data) throws InvalidProtocolBufferNanoException {
                return MessageNano.mergeFrom(new Response(), data);
            }
        }
    }
}

/*
 * Shared client info sent with requests: Base groups three optional sub-messages, Device, Visit
 * and User, and Attribute is a free-standing key/value pair. Every class follows one pattern:
 * clear sets defaults, writeTo and computeSerializedSize walk the same fields in field-number
 * order, and mergeFrom maps raw tags back to fields. Unknown fields are skipped, and parsing stops
 * at an end-group tag. Adding a field means touching all four of these methods together.
 */
package com.dortefen.wmda.analysis.pb.data;

import com.google.protobuf.nano.CodedInputByteBufferNano;
import com.google.protobuf.nano.CodedOutputByteBufferNano;
import com.google.protobuf.nano.MessageNano;
import com.google.protobuf.nano.WireFormatNano;

import java.io.IOException;

/**
 * 公共信息消息（protobuf nano）：Base = Device + Visit + User，Attribute 为键值对
 */
public interface BaseProto {

    /**
     * Each part is a nested message and is left off the wire when null; a decoded Base has null
     * for any part the input lacked.
     */
    final class Base extends MessageNano {
        public Device device;
        public Visit visit;
        public User user;

        public Base() {
            clear();
        }

        public Base clear() {
            device = null;
            visit = null;
            user = null;
            // -1 makes the next size request recompute rather than reuse a size cached before
            // clear.
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            if (device != null) {
                // Written in field order 1, 2, 3; readers accept any order.
                output.writeMessage(1, device);
            }
            if (visit != null) {
                output.writeMessage(2, visit);
            }
            if (user != null) {
                output.writeMessage(3, user);
            }
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Each nested message costs its tag, a length varint and its own size, all of which
            // computeMessageSize adds in.
            int size = super.computeSerializedSize();
            if (device != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(1, device);
            }
            if (visit != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(2, visit);
            }
            if (user != null) {
                size += CodedOutputByteBufferNano.computeMessageSize(3, user);
            }
            return size;
        }

        @Override
        public Base mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // Nested messages use wire type 2, so fields 1 to 3 arrive as tags 10, 18 and
                    // 26.
                    case 10:
                        // Created on first sight and merged into on repeats, so two device fields
                        // combine instead of the second replacing the first.
                        if (device == null) {
                            device = new Device();
                        }
                        input.readMessage(device);
                        break;
                    case 18:
                        if (visit == null) {
                            visit = new Visit();
                        }
                        input.readMessage(visit);
                        break;
                    case 26:
                        if (user == null) {
                            user = new User();
                        }
                        input.readMessage(user);
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Device identity strings at fields 1 to 8; only the numbers go on the wire, so the field
     * names can change freely but the numbers cannot.
     */
    final class Device extends MessageNano {
        public String mac;
        public String devBrand;
        public String devMobel;
        public String res;
        public String os;
        public String osv;
        public String imei;
        public String androidid;

        public Device() {
            clear();
        }

        /**
         * Every string clears to a non-null value, so the write and size helpers always get a
         * string unless a caller assigns null.
         */
        public Device clear() {
            mac = "";
            devBrand = "";
            devMobel = "";
            res = "";
            os = "";
            osv = "";
            imei = "";
            androidid = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // All eight strings go through the same helper in field order; whether a default value
            // is skipped is decided there.
            Proto.writeString(output, 1, mac);
            Proto.writeString(output, 2, devBrand);
            Proto.writeString(output, 3, devMobel);
            Proto.writeString(output, 4, res);
            Proto.writeString(output, 5, os);
            Proto.writeString(output, 6, osv);
            Proto.writeString(output, 7, imei);
            Proto.writeString(output, 8, androidid);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            // Lists the same eight fields as writeTo; if the two differ, the serialized size no
            // longer matches the bytes written.
            return super.computeSerializedSize()
                    + Proto.stringSize(1, mac) + Proto.stringSize(2, devBrand)
                    + Proto.stringSize(3, devMobel) + Proto.stringSize(4, res)
                    + Proto.stringSize(5, os) + Proto.stringSize(6, osv)
                    + Proto.stringSize(7, imei) + Proto.stringSize(8, androidid);
        }

        @Override
        public Device mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // String fields are length-delimited, so the tag is the field number times 8
                    // plus 2: 10, 18, 26, 34, 42, 50, 58 and 66 for fields 1 to 8.
                    case 10:
                        mac = input.readString();
                        break;
                    case 18:
                        devBrand = input.readString();
                        break;
                    case 26:
                        devMobel = input.readString();
                        break;
                    case 34:
                        res = input.readString();
                        break;
                    case 42:
                        os = input.readString();
                        break;
                    case 50:
                        osv = input.readString();
                        break;
                    case 58:
                        imei = input.readString();
                        break;
                    case 66:
                        androidid = input.readString();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Client and network info: field 1 clientType as int32, fields 2 to 4 as strings.
     */
    final class Visit extends MessageNano {
        public int clientType;
        public String clientVer;
        public String apn;
        public String operator;

        public Visit() {
            clear();
        }

        public Visit clear() {
            clientType = 0;
            clientVer = "";
            apn = "";
            operator = "";
            // Resets the cached size so a reused Visit is measured again.
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // clientType 0 is left off the wire and reads back as 0; for example clientType 2
            // costs two bytes, tag 8 plus a one-byte varint.
            if (clientType != 0) {
                output.writeInt32(1, clientType);
            }
            Proto.writeString(output, 2, clientVer);
            Proto.writeString(output, 3, apn);
            Proto.writeString(output, 4, operator);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            int size = super.computeSerializedSize();
            // Counted only when non-zero, matching the skip in writeTo.
            if (clientType != 0) {
                size += CodedOutputByteBufferNano.computeInt32Size(1, clientType);
            }
            return size + Proto.stringSize(2, clientVer) + Proto.stringSize(3, apn)
                    + Proto.stringSize(4, operator);
        }

        @Override
        public Visit mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // 8 is field 1 as a varint; 18, 26 and 34 are the length-delimited fields 2 to
                    // 4.
                    case 8:
                        clientType = input.readInt32();
                        break;
                    case 18:
                        clientVer = input.readString();
                        break;
                    case 26:
                        apn = input.readString();
                        break;
                    case 34:
                        operator = input.readString();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Holds only the uuid string at field 1 (tag 10).
     */
    final class User extends MessageNano {
        public String uuid;

        public User() {
            clear();
        }

        public User clear() {
            uuid = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // A single field, so writeTo and the size below each make one helper call.
            Proto.writeString(output, 1, uuid);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            return super.computeSerializedSize() + Proto.stringSize(1, uuid);
        }

        @Override
        public User mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    case 10:
                        uuid = input.readString();
                        break;
                    default:
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }
    }

    /**
     * Not referenced from Base; a free-standing pair with key at field 1 and value at field 2.
     */
    final class Attribute extends MessageNano {
        public String key;
        public String value;

        public Attribute() {
            clear();
        }

        public Attribute clear() {
            key = "";
            value = "";
            cachedSize = -1;
            return this;
        }

        @Override
        public void writeTo(CodedOutputByteBufferNano output) throws IOException {
            // key then value, in field order; computeSerializedSize below sums the same two
            // fields.
            Proto.writeString(output, 1, key);
            Proto.writeString(output, 2, value);
            super.writeTo(output);
        }

        @Override
        protected int computeSerializedSize() {
            return super.computeSerializedSize() + Proto.stringSize(1, key) + Proto.stringSize(2, value);
        }

        @Override
        public Attribute mergeFrom(CodedInputByteBufferNano input) throws IOException {
            while (true) {
                int tag = input.readTag();
                switch (tag) {
                    case 0:
                        return this;
                    // 10 and 18 are fields 1 and 2 with wire type 2.
                    case 10:
                        key = input.readString();
                        break;
                    case 18:
                        value = input.readString();
                        break;
                    default:
                        // An end-group tag stops parsing here with the fields read so far; any
                        // other unknown field is skipped.
                        if (!WireFormatNano.parseUnknownField(input, tag)) {
                            return this;
                        }
                        break;
                }
            }
        }
    }
}

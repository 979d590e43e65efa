/*
 * Holds a parsed key-service reply: a numeric code, a message and a nested data object that
 * carries an organisation id and the public key string. Both levels have toString output for
 * logging.
 */
package com.dortefen.college.scanner.impl.entity;

public class MyPublicKey {

    private int code;
    private String msg;
    private MyPublicKeyData data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public MyPublicKeyData getData() {
        return data;
    }

    public void setData(MyPublicKeyData data) {
        this.data = data;
    }

    @Override
    public String toString() {
        // The nested data is printed through its own toString, so a null data prints as null.
        return "PublicKey{" +
                "code=" + code +
                ", msg='" + msg + '\'' +
                ", data=" + data +
                '}';
    }

    /**
     * This is a non-static inner class, so each instance is bound to an enclosing MyPublicKey
     * object.
     */
    public class MyPublicKeyData {
        private int orgId;
        private String publicKey;

        public int getOrgId() {
            return orgId;
        }

        public void setOrgId(int orgId) {
            this.orgId = orgId;
        }

        public String getPublicKey() {
            return publicKey;
        }

        public void setPublicKey(String publicKey) {
            this.publicKey = publicKey;
        }

        @Override
        public String toString() {
            return "PublicKeyData{" +
                    "orgId=" + orgId +
                    ", publicKey='" + publicKey + '\'' +
                    '}';
        }
    }
}

/*
 * Mutable holder that carries a signed path into SecurityUtil.verifyBundlePath and brings back the
 * stripped real path and whether the signature matched; checkBundlePath reads both.
 */
package com.dortefen.rn.authority;

public class VerifyResultCarrier {
    /**
     * Defaults to false, so a carrier returned before any comparison counts as failed.
     */
    private boolean verified;
    private String realPath;
    private String wrappedPath;

    public VerifyResultCarrier(String wrappedPath) {
        this.wrappedPath = wrappedPath;
    }

    public void setResult(boolean result) {
        verified = result;
    }

    public void setRealPath(String realPath) {
        this.realPath = realPath;
    }

    public boolean result() {
        return verified;
    }

    public String realPath() {
        return realPath;
    }

    public String wrappedPath() {
        return wrappedPath;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("verify result is")
                .append(verified)
                .append(",")
                .append("wrapped bundle path is")
                .append(wrappedPath)
                .append(",")
                .append("real path is ")
                .append(realPath);
        return sb.toString();
    }
}

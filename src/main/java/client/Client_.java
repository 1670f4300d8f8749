/*
 * Java handle for a Go client object. Each instance holds only a reference number into the Go
 * side, and every public method is a native call on that object. Calls pass plain strings, several
 * named as JSON, along with longs, booleans and byte arrays. Methods that declare Exception may
 * throw from the native call. Nothing is cached in Java, so each call reads or changes Go-side
 * state directly.
 */
package client;

import java.util.Arrays;

public final class Client_ implements go.Seq.Proxy {
    static { Client.touch(); }
    
    /**
     * Key of the Go object this proxy stands for; it is final, so a proxy never switches to
     * another object.
     */
    private final int refnum;
    
    /**
     * Raises the Go-side count for this refnum, passing this proxy along. It returns the same
     * number so it can be handed on to native code.
     */
    @Override public final int incRefnum() {
        go.Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps an existing Go object by its refnum, as when a native call returns a Client_;
     * trackGoRef ties the number to this proxy.
     */
    Client_(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
    
    /**
     * Creates a fresh Go object through __New, then registers its refnum the same way the wrapping
     * constructor does.
     */
    public Client_() { this.refnum = __New(); go.Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    public native String account();
    
    public native String apiBase(String base);
    
    public native void applyConfigExtra(String obj);
    
    public native void applyPolicyPack(String raw) throws Exception;
    
    public native void attachTun(long fd) throws Exception;
    
    public native String bypass();
    
    public native void closeEntry();
    
    public native String collectReport(String lineIDsJSON);
    
    public native String connect(String id) throws Exception;
    
    public native String connectLine(String id) throws Exception;
    
    public native void detachTun();
    
    public native String disconnect();
    
    public native String exportCredentials();
    
    public native boolean hasLine(String id);
    
    public native long ingestTelemetry(String kvJSON);
    
    public native String lines();
    
    public native long listenEntry() throws Exception;
    
    public native String nodes();
    
    public native String poolStats();
    
    public native String prefer();
    
    public native void probeNow();
    
    public native void probeRound(String nodesJSON, String targetsJSON, String optionsJSON);
    
    public native String probeSnapshot();
    
    public native byte[] pullPacket();
    
    public native void pushPacket(byte[] pkt);
    
    public native void revokeLines(String lineIDsJSON);
    
    public native void seedNodes(String nodesJSON) throws Exception;
    
    public native long servicePort();
    
    public native void setCredentialCache(String cacheJSON) throws Exception;
    
    public native void setCredentials(String raw) throws Exception;
    
    public native void setExtraAPIs(String joined);
    
    public native void setMode(String m) throws Exception;
    
    public native void setNodes(String raw) throws Exception;
    
    public native void setProbeSettings(String settingsJSON, String bucketsJSON);
    
    public native void setProbeStore(String storeJSON);
    
    public native void setProbeTunneled(boolean on);
    
    public native void setProtectInterface(String name);
    
    public native void setRefillIntervalMs(long ms);
    
    public native void setReportToken(String token);
    
    public native void startPacketTunnel() throws Exception;
    
    public native void startReporting(String url, String token, String account) throws Exception;
    
    public native String status();
    
    public native void stopReporting();
    
    public native String switchToAnotherNode(String id) throws Exception;
    
    public native long systemProxyPort();
    
    public native long telemetryIntervalSuggests(String observed);
    
    public native String traffic();
    
    public native long tunnelPort();
    
    // The Go side exposes no fields, so every instance compares equal.
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Client_)) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns 1, the hash of an empty array, for every instance. This keeps hashCode consistent
     * with equals, which treats all instances alike.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }
    
    /**
     * Always yields "Client_{}", since no fields are appended between the braces.
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Client_").append("{");
        return b.append("}").toString();
    }
}

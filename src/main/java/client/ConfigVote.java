/*
 * Java proxy for a Go object created with a threshold. Byte arrays are fed in through add, while
 * reached and result query the same Go-side object.
 */
package client;

import java.util.Arrays;

public final class ConfigVote implements go.Seq.Proxy {
    static { Client.touch(); }
    
    private final int refnum;
    
    @Override public final int incRefnum() {
        go.Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * The threshold goes straight to __NewConfigVote, and the refnum it returns is registered with
     * trackGoRef.
     */
    public ConfigVote(long threshold) { this.refnum = __NewConfigVote(threshold); go.Seq.trackGoRef(refnum, this); }
    
    private static native int __NewConfigVote(long threshold);
    
    ConfigVote(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
    
    public native void add(byte[] raw);
    
    public native boolean reached();
    
    public native String result() throws Exception;
    
    // The Go side exposes no fields, so every instance compares equal.
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof ConfigVote)) {
            return false;
        }
        return true;
    }
    
    /**
     * Returns 1, the hash of an empty array, matching equals, which holds all instances equal.
     */
    @Override public int hashCode() {
        return Arrays.hashCode(new Object[] {});
    }
    
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("ConfigVote").append("{");
        return b.append("}").toString();
    }
}

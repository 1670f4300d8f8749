/*
 * Java proxy for a Go object holding six string fields. Each getter and setter is a native call,
 * so the values live on the Go side and are read afresh every time. equals, hashCode and toString
 * all go through these getters, which costs six native calls per object each time they run.
 */
package client;

public final class Credentials implements go.Seq.Proxy {
    static { Client.touch(); }
    
    /**
     * Key of the Go object whose fields the getters and setters reach.
     */
    private final int refnum;
    
    @Override public final int incRefnum() {
        go.Seq.incGoRef(refnum, this);
        return refnum;
    }
    
    /**
     * Wraps an existing Go object by refnum and ties it to this proxy through trackGoRef.
     */
    Credentials(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
    
    /**
     * Creates a new Go object with __New and registers the refnum it returns.
     */
    public Credentials() { this.refnum = __New(); go.Seq.trackGoRef(refnum, this); }
    
    private static native int __New();
    
    public final native String getPassword();
    
    /**
     * Setters write through to the Go object; no copy is kept in Java.
     */
    public final native void setPassword(String v);
    
    public final native String getObfsPassword();
    
    public final native void setObfsPassword(String v);
    
    public final native String getPublicKey();
    
    public final native void setPublicKey(String v);
    
    public final native String getShortID();
    
    public final native void setShortID(String v);
    
    public final native String getSNI();
    
    public final native void setSNI(String v);
    
    public final native String getTLSCert();
    
    public final native void setTLSCert(String v);
    
    /**
     * Compares the six fields in the order Password, ObfsPassword, PublicKey, ShortID, SNI,
     * TLSCert, and returns false at the first mismatch. Two nulls count as equal.
     */
    @Override public boolean equals(Object o) {
        if (o == null || !(o instanceof Credentials)) {
            return false;
        }
        Credentials that = (Credentials)o;
        String thisPassword = getPassword();
        String thatPassword = that.getPassword();
        // A null on this side matches only a null on the other side; otherwise String.equals
        // decides.
        if (thisPassword == null) {
            if (thatPassword != null) {
                return false;
            }
        } else if (!thisPassword.equals(thatPassword)) {
            return false;
        }
        String thisObfsPassword = getObfsPassword();
        String thatObfsPassword = that.getObfsPassword();
        if (thisObfsPassword == null) {
            if (thatObfsPassword != null) {
                return false;
            }
        } else if (!thisObfsPassword.equals(thatObfsPassword)) {
            return false;
        }
        String thisPublicKey = getPublicKey();
        String thatPublicKey = that.getPublicKey();
        if (thisPublicKey == null) {
            if (thatPublicKey != null) {
                return false;
            }
        } else if (!thisPublicKey.equals(thatPublicKey)) {
            return false;
        }
        String thisShortID = getShortID();
        String thatShortID = that.getShortID();
        if (thisShortID == null) {
            if (thatShortID != null) {
                return false;
            }
        } else if (!thisShortID.equals(thatShortID)) {
            return false;
        }
        String thisSni = getSNI();
        String thatSni = that.getSNI();
        if (thisSni == null) {
            if (thatSni != null) {
                return false;
            }
        } else if (!thisSni.equals(thatSni)) {
            return false;
        }
        String thisTlsCert = getTLSCert();
        String thatTlsCert = that.getTLSCert();
        if (thisTlsCert == null) {
            if (thatTlsCert != null) {
                return false;
            }
        } else if (!thisTlsCert.equals(thatTlsCert)) {
            return false;
        }
        return true;
    }
    
    @Override public int hashCode() {
        // Hashes the same six values that equals compares, so equal objects hash equally.
        // Arrays.hashCode counts a null entry as 0.
        return java.util.Arrays.hashCode(new Object[] {getPassword(), getObfsPassword(), getPublicKey(), getShortID(), getSNI(), getTLSCert()});
    }
    
    /**
     * Prints every field value as the getters return it, with null shown as "null". Each value is
     * followed by a comma, so the output ends with ",}", for example
     * "Credentials{Password:a,ObfsPassword:b,...,TLSCert:f,}".
     */
    @Override public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("Credentials").append("{");
        b.append("Password:").append(getPassword()).append(",");
        b.append("ObfsPassword:").append(getObfsPassword()).append(",");
        b.append("PublicKey:").append(getPublicKey()).append(",");
        b.append("ShortID:").append(getShortID()).append(",");
        b.append("SNI:").append(getSNI()).append(",");
        b.append("TLSCert:").append(getTLSCert()).append(",");
        return b.append("}").toString();
    }
}

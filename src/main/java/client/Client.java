/*
 * Static entry point into native Go code. Its class initializer runs once before any static call,
 * so each native method here finds the Go side already initialized.
 */
package client;

import go.Seq;

public abstract class Client  {
    static {
        // Seq.touch runs before _init, so Seq's own static setup is finished when the native init
        // call is made.
        Seq.touch();
        _init();
    }

    private Client() {}

    public static void touch() {}

    private static native void _init();
    
    public static native String version();
    
    public static final String ProtocolsHeader = "X-Vela-Protocols";
    
    public static native client.Client_ new_();
    
    public static native String seedCredentials();
    
    public static native void setWorkDir(String dir) throws Exception;
    
    public static native String supportedProtocols();
    
    public static native client.ConfigVote newConfigVote(long threshold);
}

package go;

/**
 * Stand-in for the gomobile runtime class that the engine bindings in package {@code client} call.
 * The native engine is not here: under Robolectric its shadows (stubs/test) answer the bindings and
 * hold no Go objects, so there are no references to count and these calls do nothing.
 */
public final class Seq {
    private Seq() {}

    /** Loads the runtime; without the native library there is nothing to load. */
    public static void touch() {}

    /** An object handed to Go counts one more use on the Go side. */
    public static void incGoRef(int refnum, Object obj) {}

    /** A Java wrapper now stands for the Go object refnum. */
    public static void trackGoRef(int refnum, Object obj) {}

    /** A Java object that Go can address by its refnum. */
    public interface Proxy {
        int incRefnum();
    }
}

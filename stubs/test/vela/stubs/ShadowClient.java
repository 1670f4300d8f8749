/*
 * Stand-in for the native engine behind client.Client (a Robolectric shadow, test scope): the
 * package-level calls the app makes. new_() and newConfigVote(...) give real wrapper objects whose
 * natives ShadowClient_ and ShadowConfigVote answer. No native library is loaded, nothing is dialled.
 */
package vela.stubs;

import client.Client;
import client.Client_;
import client.ConfigVote;
import java.io.File;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Client.class)
public class ShadowClient {

    /** The static initialiser registers the native side; there is none to register. */
    @Implementation
    protected static void _init() {}

    @Implementation
    protected static String version() {
        return "stand-in";
    }

    @Implementation
    protected static Client_ new_() {
        return new Client_();
    }

    /** The engine's built-in credentials: the stand-in carries none, so every field is empty. */
    @Implementation
    protected static String seedCredentials() throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : new String[] {"password", "obfs_password", "public_key", "short_id", "sni", "tls_cert"}) {
            o.put(k, "");
        }
        return o.toString();
    }

    /** The engine keeps its files there; the stand-in only checks that the folder exists. */
    @Implementation
    protected static void setWorkDir(String dir) throws Exception {
        if (dir == null || !new File(dir).isDirectory()) throw new Exception("work dir is not a directory: " + dir);
    }

    @Implementation
    protected static ConfigVote newConfigVote(long threshold) {
        return new ConfigVote(threshold);
    }
}

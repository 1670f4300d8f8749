/*
 * Stand-in for the native engine's config vote behind client.ConfigVote (a Robolectric shadow,
 * test scope). It keeps the answers added to this vote and picks, among those that parse as a
 * JSON config with a serial at or above the threshold, the one most answers agree on (a tie goes
 * to the higher serial). It checks no signature: a mirror's vela.bin is that JSON here.
 */
package vela.stubs;

import client.ConfigVote;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(ConfigVote.class)
public class ShadowConfigVote {
    private static final AtomicInteger refnums = new AtomicInteger();

    @RealObject private ConfigVote real;
    private long threshold;
    private final List<String> answers = new ArrayList<>();

    @Implementation
    protected void __constructor__(long threshold) {
        this.threshold = threshold;
        Shadow.invokeConstructor(ConfigVote.class, real, ClassParameter.from(long.class, threshold));
    }

    @Implementation
    protected static int __NewConfigVote(long threshold) {
        return refnums.incrementAndGet();
    }

    /** A missing answer comes as no bytes and counts for nothing. */
    @Implementation
    protected synchronized void add(byte[] raw) {
        if (raw != null && raw.length > 0) answers.add(new String(raw, StandardCharsets.UTF_8).trim());
    }

    @Implementation
    protected synchronized boolean reached() {
        return !answers.isEmpty();
    }

    @Implementation
    protected synchronized String result() throws Exception {
        String best = null;
        int bestVotes = 0;
        long bestSerial = 0;
        for (String a : answers) {
            long serial;
            try {
                serial = new JSONObject(a).optLong("serial", 0);
            } catch (JSONException e) {
                continue;
            }
            if (serial < threshold) continue;
            int votes = Collections.frequency(answers, a);
            if (votes > bestVotes || (votes == bestVotes && serial > bestSerial)) {
                best = a;
                bestVotes = votes;
                bestSerial = serial;
            }
        }
        if (best == null) throw new Exception("no config reached serial " + threshold);
        return best;
    }
}

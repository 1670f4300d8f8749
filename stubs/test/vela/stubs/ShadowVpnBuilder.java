/*
 * Stand-in for the device's TUN (a Robolectric shadow of VpnService.Builder, test scope). Under
 * Robolectric the Builder's String overloads fail, addDisallowedApplication finds no package
 * service and establish() gives no interface. Here the String overloads hand the parsed address to
 * the Builder's own InetAddress overloads (so the Builder keeps what it was given), a disallowed
 * app is checked against the package manager, and establish() opens a temp file
 * read-write that stands for the TUN, whose detachFd() yields that file's real, positive fd
 * (reading it needs java.io opened to Robolectric: the pom's argLine). No interface is made and
 * no packet moves.
 */
package vela.stubs;

import android.content.pm.PackageManager.NameNotFoundException;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    @RealObject private VpnService.Builder real;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return real.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return real.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return real.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        return real;
    }

    /** Robolectric's own detachFd reaches Android-only FileDescriptor calls, so the TUN hands its fd over itself. */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File file = File.createTempFile("vela-tun", null);
        file.deleteOnExit();
        ParcelFileDescriptor tun = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE);
        return new ParcelFileDescriptor(tun) {
            @Override
            public int detachFd() {
                return tun.getFd();
            }
        };
    }
}

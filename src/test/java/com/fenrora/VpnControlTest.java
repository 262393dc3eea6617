/*
 * Drives VpnModule's start and stop as JavaScript would. It checks, through the services and
 * activities Robolectric records, what each call starts and whether a boot broadcast brings the
 * VPN back. ShadowVpnService's prepare result decides whether consent counts as granted.
 */
package com.fenrora;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

/** VpnModule as JS drives it, and BootReceiver restarting what it recorded. */
@RunWith(RobolectricTestRunner.class)
public class VpnControlTest {
    private Application app;
    private JsSide js;
    private VpnModule vpn;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        js = new JsSide();
        vpn = js.module(VpnModule.class);
    }

    /** The service the app starts next, or null; as Android would after the broadcast. */
    private Intent bootStarts() {
        // The broadcast reaches BootReceiver only when the main looper runs, hence the idle before
        // reading what was started.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void startVpnWithConsentStartsTheServiceAndBootRestartsIt() {
        // A null prepare result means consent is already granted, so startVpn goes straight to the
        // service.
        ShadowVpnService.setPrepareResult(null);
        assertEquals(true, JsSide.resolved(vpn::startVpn));
        ComponentName service = new ComponentName(app, DefenrasVpnService.class);
        assertEquals(service, shadowOf(app).getNextStartedService().getComponent());

        // vpn_active was recorded as true, so the boot broadcast starts the same service again.
        assertEquals(service, bootStarts().getComponent());
    }

    @Test
    public void stopVpnSendsStopAndBootStartsNothing() {
        ShadowVpnService.setPrepareResult(null);
        JsSide.resolved(vpn::startVpn);
        // Clears the start intent, so the next started service is the one stopVpn sends.
        shadowOf(app).clearStartedServices();

        assertEquals(true, JsSide.resolved(vpn::stopVpn));
        assertEquals("STOP", shadowOf(app).getNextStartedService().getAction());
        assertNull(bootStarts());
    }

    @Test
    public void bootReceiverIgnoresOtherActions() {
        ShadowVpnService.setPrepareResult(null);
        JsSide.resolved(vpn::startVpn);
        shadowOf(app).clearStartedServices();

        // Even with vpn_active true, an action other than boot completion starts nothing.
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void startVpnWithoutConsentOpensTheConsentScreenOnly() {
        Intent consent = new Intent("android.net.vpn.CONSENT");
        ShadowVpnService.setPrepareResult(consent);
        assertEquals(false, JsSide.resolved(vpn::startVpn));
        // The module has no current activity here, so the consent screen is started from the
        // application context in a new task.
        assertEquals(consent.getAction(), shadowOf(app).getNextStartedActivity().getAction());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void blockedDomainsReachJs() {
        // Goes through the static context the module got in setUp, and so reaches this JsSide's
        // event list.
        VpnModule.notifyDomainBlocked("blocked.test");
        assertEquals(List.of("onDomainBlocked=blocked.test"), js.events);
    }
}

/*
 * Checks the SmartcardSession binder contract: calls go through a SmartcardSessionProxy onto a
 * StandInSession, which forwards to a StandInTerminal behind a TerminalServiceProxy. Each test
 * then asks the terminal field directly whether a logical channel is still open. The terminal
 * holds the single applet AID, so channel numbers start at 1 and any other AID is refused. JUnit
 * makes a new instance for each test, so channel numbers never carry over between tests.
 */
package app.smartcard.ipc;

import static app.smartcard.ipc.TerminalServiceTest.AID;
import static app.smartcard.ipc.TerminalServiceTest.ATR;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Binder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.simalliance.openmobileapi.service.SmartcardError;
import org.simalliance.openmobileapi.service.StandInSession;
import org.simalliance.openmobileapi.service.StandInTerminal;

import java.util.NoSuchElementException;

@RunWith(RobolectricTestRunner.class)
public class SmartcardSessionTest {
    private static final byte[] COMMAND = {0x00, (byte) 0xB0, 0x00, 0x00};

    private final TerminalService terminal = new TerminalService.TerminalServiceStub.TerminalServiceProxy(
            new StandInTerminal("eSE1", ATR, AID));
    private final StandInSession session = new StandInSession(terminal);
    private final SmartcardSession proxy = new SmartcardSession.SmartcardSessionStub.SmartcardSessionProxy(session);
    private final SmartcardCallback callback = new SmartcardCallback.SmartcardCallbackStub() {
    };

    @Test
    public void asInterfaceGivesNullLocalObjectOrProxy() {
        assertNull(SmartcardSession.SmartcardSessionStub.asInterface(null));
        assertSame(session, SmartcardSession.SmartcardSessionStub.asInterface(session));
        assertTrue(SmartcardSession.SmartcardSessionStub.asInterface(new Binder())
                instanceof SmartcardSession.SmartcardSessionStub.SmartcardSessionProxy);
    }

    @Test
    public void openChannelsAndCloseThem() throws Exception {
        SmartcardError error = new SmartcardError();
        SmartcardChannel logical = proxy.openLogicalChannel(AID, (byte) 0, callback, error);
        SmartcardChannel basic = proxy.openBasicChannel(AID, (byte) 0, callback, error);
        assertFalse(error.isSet());
        // The binder that crossed is the session's own channel object.
        assertTrue(logical instanceof SmartcardChannel.SmartcardChannelStub);
        // The test expects the very same basic channel back on a second call, even with a null
        // callback.
        assertSame(basic, proxy.openBasicChannel(AID, (byte) 0, null, error));
        // Channel 1 is the logical channel opened above; the terminal echoes the four command
        // bytes and appends 90 00, giving six bytes.
        assertArrayEquals(new byte[]{0x00, (byte) 0xB0, 0x00, 0x00, (byte) 0x90, 0x00},
                terminal.transmitOnChannel(1, null, COMMAND, error));

        proxy.closeChannels(error);
        assertFalse(error.isSet());
        // After closeChannels the terminal no longer has channel 1 open, so transmitting on it
        // gives null and sets error.
        assertNull(terminal.transmitOnChannel(1, null, COMMAND, error));
        assertTrue(error.isSet());

        SmartcardError refused = new SmartcardError();
        // A five-byte AID the terminal does not hold is refused, and the exception is reported by
        // class name in refused.
        assertNull(proxy.openLogicalChannel(new byte[]{1, 2, 3, 4, 5}, (byte) 0, callback, refused));
        assertEquals(NoSuchElementException.class.getName(), refused.getClazz());
    }

    @Test
    public void closedSessionRefusesChannels() throws Exception {
        SmartcardError error = new SmartcardError();
        assertArrayEquals(ATR, proxy.getAtr());
        proxy.openLogicalChannel(AID, (byte) 0, callback, error);
        assertFalse(proxy.isClosed());

        proxy.close(error);
        assertFalse(error.isSet());
        assertTrue(proxy.isClosed());
        // close runs closeChannels first, so channel 1 is already gone on the terminal.
        assertNull(terminal.transmitOnChannel(1, null, COMMAND, error));

        SmartcardError refused = new SmartcardError();
        // Once the session is closed, both open calls give null, and the logical one reports
        // IllegalStateException by name.
        assertNull(proxy.openLogicalChannel(AID, (byte) 0, callback, refused));
        assertEquals(IllegalStateException.class.getName(), refused.getClazz());
        assertNull(proxy.openBasicChannel(AID, (byte) 0, callback, new SmartcardError()));
    }
}

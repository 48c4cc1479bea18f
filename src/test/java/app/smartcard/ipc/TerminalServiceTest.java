/*
 * Exercises the TerminalService contract through a TerminalServiceProxy over a StandInTerminal
 * named eSE1 that holds one applet. ATR, AID and OK are package-private and are imported by
 * SmartcardSessionTest. The tests cover asInterface, reader info, opening and closing a logical
 * channel, refusing an unknown AID, and transmitting.
 */
package app.smartcard.ipc;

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
import org.simalliance.openmobileapi.service.OpenLogicalChannelResponse;
import org.simalliance.openmobileapi.service.SmartcardError;
import org.simalliance.openmobileapi.service.StandInTerminal;

import java.util.NoSuchElementException;

@RunWith(RobolectricTestRunner.class)
public class TerminalServiceTest {
    static final byte[] ATR = {0x3B, 0x02, 0x14, 0x50};
    static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x01, 0x51};
    /**
     * The status word 90 00, which the terminal gives as the SELECT response and appends to every
     * echoed command.
     */
    static final byte[] OK = {(byte) 0x90, 0x00};

    private final StandInTerminal terminal = new StandInTerminal("eSE1", ATR, AID);
    private final TerminalService proxy = new TerminalService.TerminalServiceStub.TerminalServiceProxy(terminal);

    @Test
    public void asInterfaceGivesNullLocalObjectOrProxy() {
        assertNull(TerminalService.TerminalServiceStub.asInterface(null));
        assertSame(terminal, TerminalService.TerminalServiceStub.asInterface(terminal));
        // A bare Binder has no interface attached, so queryLocalInterface gives null and
        // asInterface wraps it in a proxy.
        assertTrue(TerminalService.TerminalServiceStub.asInterface(new Binder())
                instanceof TerminalService.TerminalServiceStub.TerminalServiceProxy);
    }

    @Test
    public void terminalInfo() throws Exception {
        assertEquals("eSE1", proxy.getReaderName());
        assertArrayEquals(ATR, proxy.getAtr());
        assertTrue(proxy.isCardPresent());
    }

    @Test
    public void openAndCloseLogicalChannel() throws Exception {
        SmartcardError error = new SmartcardError();
        OpenLogicalChannelResponse response = proxy.openLogicalChannel(AID, (byte) 0, error);
        assertFalse(error.isSet());
        // The lowest free number counting from 1 is chosen, so the first channel on a fresh
        // terminal is 1.
        assertEquals(1, response.getChannel());
        assertArrayEquals(OK, response.getSelectResponse());

        proxy.closeChannel(1, error);
        assertFalse(error.isSet());
        // The channel is already closed, so this second close records IllegalArgumentException by
        // name, while the first left error unset.
        proxy.closeChannel(1, error);
        assertEquals(IllegalArgumentException.class.getName(), error.getClazz());
    }

    @Test
    public void openOfAnAidTheCardLacksIsRefused() throws Exception {
        SmartcardError error = new SmartcardError();
        assertNull(proxy.openLogicalChannel(new byte[]{1, 2, 3, 4, 5}, (byte) 0, error));
        assertEquals(NoSuchElementException.class.getName(), error.getClazz());
        assertEquals("applet not found", error.getMessage());
    }

    @Test
    public void transmitCommands() throws Exception {
        SmartcardError error = new SmartcardError();
        byte[] command = {0x00, (byte) 0xCA, 0x00, 0x00};
        byte[] expected = {0x00, (byte) 0xCA, 0x00, 0x00, (byte) 0x90, 0x00};
        assertArrayEquals(expected, proxy.transmit(command, error));

        // error is still unset after the plain transmit, so the assertFalse below also covers this
        // open.
        int channel = proxy.openLogicalChannel(AID, (byte) 0, error).getChannel();
        assertArrayEquals(expected, proxy.transmitOnChannel(channel, "A000000151", command, error));
        assertFalse(error.isSet());

        // channel + 1 was never opened, so transmitOnChannel gives null and sets error; the AID
        // string plays no part in the check.
        assertNull(proxy.transmitOnChannel(channel + 1, "A000000151", command, error));
        assertEquals(IllegalArgumentException.class.getName(), error.getClazz());
    }
}

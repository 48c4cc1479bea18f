/*
 * Stand-in for a session of the phone's Secure Element service, a system service that these
 * machines lack. It only lets the SmartcardSession contract run, over any TerminalService.
 */
package org.simalliance.openmobileapi.service;

import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

import app.smartcard.ipc.SmartcardCallback;
import app.smartcard.ipc.SmartcardChannel;
import app.smartcard.ipc.SmartcardSession;
import app.smartcard.ipc.TerminalService;

public class StandInSession extends SmartcardSession.SmartcardSessionStub {
    private final TerminalService terminal;
    private final SmartcardChannel basicChannel = new SmartcardChannel.SmartcardChannelStub() {
    };
    private final List<Integer> logicalChannels = new ArrayList<>();
    private boolean closed;

    public StandInSession(TerminalService terminal) {
        this.terminal = terminal;
    }

    @Override
    public byte[] getAtr() throws RemoteException {
        return terminal.getAtr();
    }

    @Override
    public synchronized void close(SmartcardError error) throws RemoteException {
        closeChannels(error);
        closed = true;
    }

    @Override
    public synchronized void closeChannels(SmartcardError error) throws RemoteException {
        for (int channel : logicalChannels) {
            terminal.closeChannel(channel, error);
        }
        logicalChannels.clear();
    }

    @Override
    public synchronized boolean isClosed() {
        return closed;
    }

    /**
     * Unlike a real session, which selects the applet named by aid, this stub ignores aid, p2 and
     * callback and returns one shared channel object on every call.
     */
    @Override
    public synchronized SmartcardChannel openBasicChannel(byte[] aid, byte p2, SmartcardCallback callback,
                                                          SmartcardError error) {
        if (closed) {
            error.set(IllegalStateException.class, "session is closed");
            return null;
        }
        return basicChannel;
    }

    @Override
    public synchronized SmartcardChannel openLogicalChannel(byte[] aid, byte p2, SmartcardCallback callback,
                                                            SmartcardError error) throws RemoteException {
        if (closed) {
            error.set(IllegalStateException.class, "session is closed");
            return null;
        }
        OpenLogicalChannelResponse response = terminal.openLogicalChannel(aid, p2, error);
        if (response == null) {
            return null;
        }
        logicalChannels.add(response.getChannel());
        return new SmartcardChannel.SmartcardChannelStub() {
        };
    }
}

/*
 * Stand-in for a phone's Secure Element terminal, a system service and a device that these machines
 * lack. It only lets the TerminalService contract run: a card with an ATR and the AIDs of its
 * applets, which opens, closes and echoes on logical channels.
 */
package org.simalliance.openmobileapi.service;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import app.smartcard.ipc.TerminalService;

public class StandInTerminal extends TerminalService.TerminalServiceStub {
    private static final byte[] SW_OK = {(byte) 0x90, 0x00};

    private final String readerName;
    private final byte[] atr;
    private final List<byte[]> aids;
    private final Set<Integer> openChannels = new HashSet<>();

    public StandInTerminal(String readerName, byte[] atr, byte[]... aids) {
        this.readerName = readerName;
        this.atr = atr;
        this.aids = Arrays.asList(aids);
    }

    @Override
    public String getReaderName() {
        return readerName;
    }

    @Override
    public byte[] getAtr() {
        return atr;
    }

    @Override
    public boolean isCardPresent() {
        return atr != null;
    }

    /**
     * No command reaches a card as on a real terminal; flags is ignored and the SELECT response is
     * always 90 00.
     */
    @Override
    public synchronized OpenLogicalChannelResponse openLogicalChannel(byte[] aid, byte flags, SmartcardError error) {
        for (byte[] held : aids) {
            if (Arrays.equals(held, aid)) {
                int channel = 1;
                while (openChannels.contains(channel)) {
                    channel++;
                }
                openChannels.add(channel);
                return new OpenLogicalChannelResponse(channel, SW_OK.clone());
            }
        }
        error.set(NoSuchElementException.class, "applet not found");
        return null;
    }

    @Override
    public synchronized void closeChannel(int channel, SmartcardError error) {
        if (!openChannels.remove(channel)) {
            error.set(IllegalArgumentException.class, "channel " + channel + " is not open");
        }
    }

    /**
     * Echoes the command with 90 00 appended instead of sending it to a card as a real terminal
     * does, and ignores error.
     */
    @Override
    public byte[] transmit(byte[] command, SmartcardError error) {
        byte[] response = Arrays.copyOf(command, command.length + 2);
        System.arraycopy(SW_OK, 0, response, command.length, 2);
        return response;
    }

    @Override
    public synchronized byte[] transmitOnChannel(int channel, String whitelistedAid, byte[] command, SmartcardError error) {
        if (!openChannels.contains(channel)) {
            error.set(IllegalArgumentException.class, "channel " + channel + " is not open");
            return null;
        }
        return transmit(command, error);
    }
}

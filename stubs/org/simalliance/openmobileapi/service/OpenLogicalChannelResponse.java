/*
 * Replacement for the Secure Element service's OpenLogicalChannelResponse parcelable, which no
 * registry serves: the number of a newly opened logical channel and the applet's SELECT response.
 */
package org.simalliance.openmobileapi.service;

import android.os.Parcel;
import android.os.Parcelable;

public class OpenLogicalChannelResponse implements Parcelable {
    private final int channel;
    private final byte[] selectResponse;

    public OpenLogicalChannelResponse(int channel, byte[] selectResponse) {
        this.channel = channel;
        this.selectResponse = selectResponse;
    }

    public int getChannel() {
        return channel;
    }

    public byte[] getSelectResponse() {
        return selectResponse;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(channel);
        out.writeByteArray(selectResponse);
    }

    public static final Creator<OpenLogicalChannelResponse> CREATOR = new Creator<OpenLogicalChannelResponse>() {
        @Override
        public OpenLogicalChannelResponse createFromParcel(Parcel in) {
            return new OpenLogicalChannelResponse(in.readInt(), in.createByteArray());
        }

        @Override
        public OpenLogicalChannelResponse[] newArray(int size) {
            return new OpenLogicalChannelResponse[size];
        }
    };
}

/*
 * Frames RTP and RTCP packets for sending over a TCP stream connection. Each packet is copied
 * behind a four-byte header into one shared buffer and written with a single call. The constructor
 * sets that header's leading '$' once.
 */
package com.calrirel.camon.network;

import java.io.IOException;

public class TCPVideoPacketizer extends RTPVideoPacketizer {
	private static final int RTP_PACKET_SIZE=8192;
	
	private final int mRTPChannel, mRTCPChannel;
	// interleaved frame: '$', channel id, 16-bit length, then the packet
	private final byte[] mPacket=new byte[4+RTP_PACKET_SIZE];
	
	public TCPVideoPacketizer(StreamConnection connection, int rtpChannel, int rtcpChannel, int frequency, int ssrc) {
        super(connection, frequency, RTP_PACKET_SIZE, ssrc);
        
    	this.mRTPChannel=rtpChannel;
    	this.mRTCPChannel=rtcpChannel;
    	this.mPacket[0]='$';
	}
	
	@Override
	protected void rtpSend(byte[] buffer, int size) throws IOException {
		mPacket[1]=(byte)mRTPChannel;
		// Length is big-endian, so a size of 300 gives header bytes 1 and 44.
		mPacket[2]=(byte)(size>>8);
		mPacket[3]=(byte)(size&0xff);
		System.arraycopy(buffer, 0, mPacket, 4, size);
		mConnection.write(mPacket, 0, 4+size);
	}

	@Override
	protected void rtcpSend(byte[] buffer, int size) throws IOException {
		// Only the channel byte differs from rtpSend.
		mPacket[1]=(byte)mRTCPChannel;
		mPacket[2]=(byte)(size>>8);
		mPacket[3]=(byte)(size&0xff);
		System.arraycopy(buffer, 0, mPacket, 4, size);
		mConnection.write(mPacket, 0, 4+size);
	}
}

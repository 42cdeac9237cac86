/*
 * Replaces IsoDep's transceive so no card is ever reached: each reply is computed from the APDU
 * and the in-memory DFs and EFs. getHistoricalBytes returns only what the test stored in
 * historicalBytes.
 */
package com.dordezo.cpucardlib;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the contactless CPU card behind IsoDep, a device that is not rebuilt here: a
 * Robolectric shadow that keeps the historical bytes and the files (DFs by 2-byte ID and name,
 * EFs by 2-byte ID within a DF) and works out every reply from the APDU it gets, like a T=0 card.
 * While not connected it throws IOException, as a lost tag does.
 */
@Implements(IsoDep.class)
public class ShadowCard extends ShadowIsoDep
{
	public byte[] historicalBytes;
	private final Map<Integer, byte[]> names = new HashMap<>();
	private final Map<Integer, byte[]> files = new HashMap<>();
	private int df = -1;
	private byte[] ef;
	private byte[] pending = new byte[0];

	public void addDF(int id, byte[] name)
	{
		names.put(id, name);
	}

	public void addEF(int dfId, int efId, byte[] data)
	{
		files.put(dfId << 16 | efId, data);
	}

	@Implementation
	protected byte[] getHistoricalBytes()
	{
		return historicalBytes;
	}

	@Implementation
	protected byte[] transceive(byte[] apdu) throws IOException
	{
		if(!isConnected())
			throw new IOException("Tag was lost.");
		int p1 = apdu[2] & 0xFF;
		int p2 = apdu[3] & 0xFF;
		int le = apdu.length == 5 && apdu[4] != 0 ? apdu[4] & 0xFF : 256;
		byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
		int id = data.length == 2 ? (data[0] & 0xFF) << 8 | data[1] & 0xFF : -1;
		switch(apdu[1] & 0xFF)
		{
		case 0xA4:
			byte[] found = files.get(df << 16 | id);
			if(p1 == 0x02 && found != null)
			{
				ef = found;
				return reply(new byte[0], 0x9000);
			}
			for(Map.Entry<Integer, byte[]> e : names.entrySet())
			{
				if((p1 == 0x04 && Arrays.equals(e.getValue(), data)) || (p1 == 0x00 && e.getKey() == id))
				{
					df = e.getKey();
					ef = null;
					byte[] name = e.getValue();
					ByteArrayOutputStream fci = new ByteArrayOutputStream();
					fci.write(new byte[] {0x6F, (byte)(6 + name.length), (byte)0x83, 0x02, (byte)(df >> 8), (byte)df, (byte)0x84, (byte)name.length});
					fci.write(name);
					pending = fci.toByteArray();
					return reply(new byte[0], 0x6100 | pending.length);
				}
			}
			return reply(new byte[0], 0x6A82);
		case 0xC0:
			byte[] out = Arrays.copyOf(pending, Math.min(pending.length, le));
			pending = new byte[0];
			return reply(out, 0x9000);
		case 0xB0:
			if(ef == null)
				return reply(new byte[0], 0x6986);
			int offset = p1 << 8 | p2;
			int left = ef.length - offset;
			if(left <= 0)
				return reply(new byte[0], 0x6B00);
			if(le > left)
				return reply(new byte[0], 0x6C00 | left);
			return reply(Arrays.copyOfRange(ef, offset, offset + le), 0x9000);
		default:
			return reply(new byte[0], 0x6D00);
		}
	}

	private static byte[] reply(byte[] data, int sw)
	{
		byte[] out = Arrays.copyOf(data, data.length + 2);
		out[data.length] = (byte)(sw >> 8);
		out[data.length + 1] = (byte)sw;
		return out;
	}
}

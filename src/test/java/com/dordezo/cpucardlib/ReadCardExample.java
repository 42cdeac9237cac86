/*
 * Run with -Dcard.file set to a file path, and optionally -Dread.offset and -Dread.length. It
 * prints the ATR, then either the bytes read or the failing step with its status word. Nothing is
 * asserted, so only an exception fails this test.
 */
package com.dordezo.cpucardlib;

import android.nfc.tech.IsoDep;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The library's example: puts the bytes of -Dcard.file into one EF of the stand-in card, then
 * reads them through YzCard as an app would.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample
{
	@Test
	public void run() throws Exception
	{
		// Without card.file, Paths.get receives null and throws.
		byte[] data = Files.readAllBytes(Paths.get(System.getProperty("card.file")));
		int offset = Integer.getInteger("read.offset", 0);
		// The default length runs from offset to the file's end; Math.max keeps it at 0 when
		// offset is past the end, e.g. a 100-byte file at offset 150.
		int length = Integer.getInteger("read.length", Math.max(0, data.length - offset));

		// A host app gets its IsoDep from a Tag; here the card is the stand-in from stubs/.
		IsoDep dep = ShadowIsoDep.newInstance();
		ShadowCard card = Shadow.extract(dep);
		card.historicalBytes = new byte[] {0x43, 0x50, 0x55};
		card.addDF(0x3F01, "CPU.DF01".getBytes());
		card.addEF(0x3F01, 0x0015, data);

		YzCard yz = new YzCard(dep);
		if(!yz.OpenCard())
		{
			System.out.println("OpenCard failed");
			return;
		}
		System.out.println("ATR: " + hex(yz.GetAtr()));
		byte[] read = null;
		if(!yz.SelectADF(new byte[] {0x3F, 0x01}))
			System.out.println("SelectADF failed, SW " + hex(new byte[] {yz.GetSW1(), yz.GetSW2()}));
		else if((read = yz.ReadEF(new byte[] {0x00, 0x15}, offset, length)) == null)
			System.out.println("ReadEF failed, SW " + hex(new byte[] {yz.GetSW1(), yz.GetSW2()}));
		else
			System.out.println("Read " + read.length + " bytes: " + hex(read));
		// Both failure branches still reach CloseCard; only a failed OpenCard returns without it.
		yz.CloseCard();
	}

	/**
	 * Formats each byte as two uppercase hex digits; Formatter adds 256 to negative bytes, so
	 * (byte)0xF0 prints F0.
	 */
	private static String hex(byte[] bytes)
	{
		StringBuilder s = new StringBuilder();
		for(byte b : bytes)
			s.append(String.format("%02X", b));
		return s.toString();
	}
}

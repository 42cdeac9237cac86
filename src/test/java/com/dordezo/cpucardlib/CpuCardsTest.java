/*
 * Tests CpuCards and its YzCard wrapper against a Robolectric-shadowed IsoDep that holds one DF,
 * 3F01, named CPU.DF01, with a 600-byte EF 0015. setUp builds that card, wraps it and opens it
 * before every test, so each test starts connected. Tests check return values, ResponseLength and
 * the status words read through SW1/SW2. Several tests also assert that a failed command leaves
 * ResponseLength at its last successful value.
 */
package com.dordezo.cpucardlib;

import static org.junit.Assert.*;

import android.nfc.tech.IsoDep;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowIsoDep;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CpuCardsTest
{
	static final byte[] HISTORICAL = {0x43, 0x50, 0x55};
	static final byte[] DF = {0x3F, 0x01};
	static final byte[] NAME = "CPU.DF01".getBytes();
	static final byte[] EF = {0x00, 0x15};
	static final byte[] DATA = new byte[600];
	static
	{
		// Each byte is i*7 cut to 8 bits, so slices at different offsets differ; index 590, for
		// example, holds 4130 & 0xFF = 34.
		for(int i = 0; i < DATA.length; i++)
			DATA[i] = (byte)(i * 7);
	}
	IsoDep dep;
	ShadowCard card;
	CpuCards cpu;
	YzCard yz;

	@Before
	public void setUp()
	{
		dep = ShadowIsoDep.newInstance();
		card = Shadow.extract(dep);
		card.historicalBytes = HISTORICAL;
		card.addDF(0x3F01, NAME);
		card.addEF(0x3F01, 0x0015, DATA);
		yz = new YzCard(dep);
		cpu = yz.yzCard;
		assertTrue(yz.OpenCard());
	}

	/**
	 * Splits a 16-bit status into its two bytes, so 0x6A82 expects SW1 0x6A and SW2 0x82.
	 */
	private void assertSW(int sw)
	{
		assertEquals((byte)(sw >> 8), yz.GetSW1());
		assertEquals((byte)sw, yz.GetSW2());
	}

	@Test
	public void openAndClose()
	{
		assertTrue(dep.isConnected());
		yz.CloseCard();
		assertFalse(dep.isConnected());
		// SmartCard_Open must reconnect after CloseCard, and SmartCard_Close must disconnect
		// again.
		assertTrue(cpu.SmartCard_Open());
		cpu.SmartCard_Close();
		assertFalse(dep.isConnected());
	}

	@Test
	public void atr()
	{
		assertArrayEquals(HISTORICAL, yz.GetAtr());
		assertArrayEquals(HISTORICAL, cpu.GetAtr());
	}

	@Test
	public void exchangeKeepsReplyOnlyOn9000()
	{
		assertTrue(yz.SelectADF(DF) && cpu.SelectEF(EF));
		// The raw APDU 00 B0 00 02 03 reads 3 bytes at offset 2, giving DATA[2..5).
		assertTrue(cpu.SmartCard_Exchange(new byte[] {0x00, (byte)0xB0, 0x00, 0x02, 0x03}));
		assertEquals(3, cpu.ResponseLength);
		assertArrayEquals(Arrays.copyOfRange(DATA, 2, 5), Arrays.copyOf(yz.GetResponse(), 3));
		assertSW(0x9000);
		// The shadow answers 6D00 to the unknown INS 0x10.
		assertFalse(cpu.SmartCard_Exchange(new byte[] {0x00, 0x10, 0x00, 0x00}));
		assertSW(0x6D00);
		assertEquals(3, cpu.ResponseLength);
	}

	@Test
	public void maxLengthRefusesLongerCommand()
	{
		card.setMaxTransceiveLength(6);
		assertEquals(6, cpu.GetMaxTransive());
		assertEquals(6, cpu.GetMaxLength());
		// A select carrying the 2-byte ID needs at least 7 bytes (4 header, Lc, 2 data), which is
		// more than 6. It must fail with SW still 0000, so no reply was taken in.
		assertFalse(cpu.SelectADF(DF));
		assertSW(0x0000);
	}

	@Test
	public void selectByNameFollows61WithGetResponse()
	{
		assertTrue(cpu.SelectDDF(NAME));
		assertSW(0x9000);
		// The FCI is 6F, length, 83 02 3F 01, 84, name length, then the name, so the name starts
		// at index 8 and the total is 16.
		assertEquals(8 + NAME.length, cpu.ResponseLength);
		assertArrayEquals(NAME, Arrays.copyOfRange(cpu.GetResponse(), 8, 8 + NAME.length));
		assertFalse(cpu.SelectDDF("NONE".getBytes()));
		assertSW(0x6A82);
		assertEquals(8 + NAME.length, cpu.ResponseLength);
	}

	@Test
	public void selectADF()
	{
		assertTrue(yz.SelectADF(DF));
		// Index 4 of the FCI is the high byte of the DF ID.
		assertEquals(0x3F, cpu.GetResponse()[4]);
		assertFalse(cpu.SelectADF(new byte[] {0x3F, 0x02}));
		assertSW(0x6A82);
	}

	@Test
	public void readBinary()
	{
		assertTrue(cpu.SelectADF(DF) && cpu.SelectEF(EF));
		assertArrayEquals(Arrays.copyOfRange(DATA, 10, 15), cpu.ReadBinary((byte)0, (byte)10, (byte)5));
		// 6Cxx: resent with the length the card gives
		assertArrayEquals(Arrays.copyOfRange(DATA, 590, 600), cpu.ReadBinary((byte)2, (byte)78, (byte)20));
		// The second read's offset is (2<<8)+78 = 590; 20 bytes are asked but 10 remain, so the
		// card answers 6C0A before the final 9000.
		assertSW(0x9000);
		// Offset (2<<8)+88 = 600 is the EF's end, so the shadow answers 6B00.
		assertNull(cpu.ReadBinary((byte)2, (byte)88, (byte)1));
		assertSW(0x6B00);
		assertFalse(cpu.SelectEF(new byte[] {0x00, 0x16}));
	}

	@Test
	public void readEF()
	{
		assertTrue(yz.SelectADF(DF));
		assertArrayEquals(Arrays.copyOfRange(DATA, 300, 600), yz.ReadEF(EF, 300, 300));
		assertNull(yz.ReadEF(new byte[] {0x00, 0x16}, 0, 10));
		// Offset 600 equals the EF length, so there is nothing to read.
		assertNull(yz.ReadEF(EF, 600, 10));
	}

	@Test
	public void notConnected()
	{
		yz.CloseCard();
		// Once closed, the shadow throws IOException; these calls must report false or null rather
		// than pass the exception on.
		assertFalse(cpu.SelectADF(DF));
		assertNull(yz.ReadEF(EF, 0, 10));
	}
}

/*
 * Wraps CpuCards, forwarding open, close, select and status calls, and adds a chunked read of one
 * elementary file.
 */
package com.dordezo.cpucardlib;

import android.nfc.tech.IsoDep;

public class YzCard {
	public CpuCards yzCard;
	public String ramdstr;
	public String secretstr;
	public static final String  Algorithm3DES = "DESede";
	
	public YzCard(IsoDep dep)
	{
		yzCard = new CpuCards(dep);
	}
	
	public byte[] GetAtr()
	{
		return yzCard.GetAtr();
	}
	
	public boolean OpenCard()
	{
		return yzCard.SmartCard_Open();
	}
	
	public void CloseCard()
	{
		yzCard.SmartCard_Close();
	}
	
	public boolean SelectADF(byte[] adf)
	{
		return yzCard.SelectADF(adf);
	}
	
	/**
	 * Reads in chunks of at most 255 bytes, splitting the address into high byte P1 and low byte
	 * P2: offset 300, length 400 reads 255 bytes at P1 1, P2 44, then 145 at P1 2, P2 43.
	 */
	public byte[] ReadEF(byte[] fileID, int offset, int length)
	{
		boolean retVal = false;
		
		int curlen = 0;
		int iAddr = offset;
		int len = 0;
		byte[] fileData = new byte[length];
	
		
		retVal = yzCard.SelectEF(fileID);
		
		if(!retVal)
			return null;
		
		do
		{
			if(length - curlen >255)
				len = 255;
			else
				len = length - curlen;
			
			byte[] result = yzCard.ReadBinary((byte)(iAddr/256), (byte)(iAddr%256), (byte)len);
			
			// A failed or oversized read aborts the whole file read.
			if(result == null || result.length > length - curlen)
				return null;
			
			for(int i = 0; i<result.length; i++)
			{
				fileData[curlen+i] = result[i];
			}
			
			iAddr += len;
			curlen += len;
		}
		while(curlen < length);
		return fileData;
	}
	
	
	public byte[] GetResponse()
	{
		return yzCard.GetResponse();
	}
	
	public byte GetSW1()
	{
		return yzCard.GetSW1();
	}
	
	public byte GetSW2()
	{
		return yzCard.GetSW2();
	}
	
}

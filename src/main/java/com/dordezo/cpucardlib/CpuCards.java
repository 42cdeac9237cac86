/*
 * Sends ISO 7816 command APDUs to a contactless card through an Android IsoDep link, which
 * SmartCard_Open must connect first. The select and read helpers build APDUs and hand them to
 * SmartCard_Exchange. It transmits each APDU and follows a 61xx or 6Cxx status reply with one
 * extra transceive. On a final 90 00 it copies the data bytes into the shared Response buffer and
 * sets ResponseLength.
 */
package com.dordezo.cpucardlib;

import android.nfc.tech.IsoDep;
import android.util.Log;

import java.io.IOException;

public class CpuCards {
	private IsoDep dep = null;
	
	private String TAG = "Cpu Card";
	/**
	 * Status bytes of the last reply; exchanges that return early on a transport error or short
	 * reply leave them unchanged.
	 */
	private byte SW1 = (byte)0x00;
	private byte SW2 = (byte)0x00;
	/**
	 * Fixed 300-byte buffer shared by every exchange; replies with more than 300 data bytes count
	 * as failures, and only the first ResponseLength bytes are valid.
	 */
	private byte[] Response;
	public int ResponseLength;

	
	public CpuCards(IsoDep isoDep)
	{
		dep = isoDep;
		Response = new byte[300];
		ResponseLength = 0;		
	}//CpuCards()

	public boolean SmartCard_Open()
	{
		try
		{
			dep.connect(); 
		}
	    catch (IOException e) 
	    {
	    	e.printStackTrace();
			return false;
	    }
	    
	    return dep.isConnected();
	}//SmartCard_Open()
	
	public void SmartCard_Close() {
		try
		{
			dep.close(); 
		}
	    catch (IOException e) 
	    {
	        Log.e(TAG, e.getLocalizedMessage()); 
	    }
	}//SmartCard_Close()
	
	
	public byte[] GetAtr()
	{
		return dep.getHistoricalBytes();
	}
	
	/**
	 * Returns true only when the final reply ends in 90 00; commands longer than the reader's
	 * transceive limit are refused unsent, and on failure ResponseLength keeps its previous value.
	 */
	public boolean SmartCard_Exchange(byte[] sCommand)
	{
		 byte [] result = null;        //返回的结果
		 int sCommandLen = sCommand.length;  //指令的长度
		 int sResponseLen = 0;		//返回结果的长度
		 boolean retVal = true;
		 
		 if (sCommandLen > dep.getMaxTransceiveLength())
		 {
			 return false;
		 }
	
		 //清除响应缓冲区
	     for(int i = 0; i < Response.length; i++)
	    	 Response[i] = 0;
	    
	     try 
	     {           
	    	 result = dep.transceive(sCommand);	 //传送指令command，并获得返回值result
	     }
	     catch (IOException e) 
	     {
	    	 Log.e(TAG, e.getLocalizedMessage()); 
	    	 return false;
	     }
	     
	     if(result == null)
	    	 return false;
	     
	     //result validate
	     sResponseLen = result.length;
	     
	     // A reply needs at least SW1 and SW2; the status byte pair then picks a 61xx fetch, a
	     // 6Cxx resend or a direct 90 00 check.
	     if(sResponseLen < 2)
	    	 return false;
	     else if(result[sResponseLen-2] == 0x61)
	     {//getresponse command
	    	 // 61xx means xx bytes are waiting, fetched with GET RESPONSE: a reply 61 1A yields 00
	    	 // C0 00 00 1A.
	    	 byte[] buffer = new byte[5];
	    	 buffer[0] = 0x00;
	    	 buffer[1] = (byte) 0xC0;
	    	 buffer[2] = 0x00;
	    	 buffer[3] = 0x00;
	    	 buffer[4] = result[sResponseLen-1];	
	    	 	
	    	try 
	   	    {			
	           result = dep.transceive(buffer);
	   	    }
	   	    catch (IOException e) 
	   	    {
	   	    	Log.e(TAG, e.getLocalizedMessage()); 
	   	    	return false;
	   	    }
	   	    
	   	    if(result == null || result.length < 2)
	   	    	return false;
	   	    
	   	    sResponseLen = result.length;   
	   	    
			if((result[sResponseLen-2] == (byte)0x90) && (result[sResponseLen-1] == (byte)0x00) && (sResponseLen - 2 <= Response.length))
			{//只有在返回数据，且第一个字节为90时才有效			
				//获得返回数据Response
				for(int i = 0; i < sResponseLen - 2; i++)
				{
					Response[i] = result[i];
				}
				//数据接收完毕
				ResponseLength = sResponseLen - 2;
			}
			else
			{
				retVal = false;
			} 
	     } //(result[sResponseLen-2] == 0x61)
	     else if(result[sResponseLen-2] == 0x6C)
	     {//resend command with corrected Le
	    	// 6Cxx gives the correct length xx; the command is copied and its last byte, taken as
	    	// Le, is replaced, so 00 B0 00 00 00 answered 6C 20 is resent as 00 B0 00 00 20.
	    	byte[] buffer = new byte[sCommandLen];
	    	for(int i = 0; i<sCommandLen; i++)
	    		buffer[i] = sCommand[i];
	    	
	    	buffer[sCommandLen - 1] = result[sResponseLen-1];
	    	
	    	try 
	   	    {			
	           result = dep.transceive(buffer);
	   	    }
	   	    catch (IOException e) 
	   	    {
	   	    	Log.e(TAG, e.getLocalizedMessage()); 
	   	    	return false;
	   	    }
	   	    
	   	    if(result == null || result.length < 2)
	   	    	return false;
	   	    
	   	    sResponseLen = result.length;   
	   	    
			if((result[sResponseLen-2] == (byte)0x90) && (result[sResponseLen-1] == (byte)0x00) && (sResponseLen - 2 <= Response.length))
			{//只有在返回数据，且第一个字节为90时才有效			
				//获得返回数据Response
				for(int i = 0; i < sResponseLen - 2; i++)
				{
					Response[i] = result[i];
				}
				//数据接收完毕
				ResponseLength = sResponseLen - 2;
			}
			else
			{
				retVal = false;
			}  
	     }
	     else if((result[sResponseLen-2] == (byte)0x90) && (result[sResponseLen-1] == (byte)0x00) && (sResponseLen - 2 <= Response.length))
	     {//只有在返回数据，且第一个字节为90时才有效			
			//获得返回数据Response
			for(int i = 0; i < sResponseLen - 2; i++)
			{
				Response[i] = result[i];
			}
			//数据接收完毕
			ResponseLength = sResponseLen - 2;
	     }
		else
		{
			retVal = false;
		} 
	     
	    // After a 61 or 6C retry these hold the status of the second reply.
	    SW1 = result[sResponseLen-2];
	    SW2 = result[sResponseLen-1];
	    return retVal;
	}
	
	public int GetMaxTransive()
	{
		return dep.getMaxTransceiveLength();
	}
	
	/**
	 * Selects by name with P1 04; Lc is counted up once per name byte, so a 14-byte name gives Lc
	 * 0x0E.
	 */
	public boolean SelectDDF(byte[] dDFID)
	{
		byte[] sCommand = new byte[5+dDFID.length];
		sCommand[0] = (byte)0x00;
		sCommand[1] = (byte)0xA4;
		sCommand[2] = (byte)0x04;
		sCommand[3] = (byte)0x00;//没有返回
		sCommand[4] = (byte)0x00;
		
		for(int i = 0; i<dDFID.length; i++)
		{
			sCommand[5+i] = dDFID[i];
			sCommand[4]++;
		}	
		
		return SmartCard_Exchange(sCommand);
	}
	
	/**
	 * Selects by two-byte identifier with P1 00; ADFID needs at least two bytes and only those are
	 * sent.
	 */
	public boolean SelectADF(byte[] ADFID)
	{
		byte[] sCommand = new byte[7];
		sCommand[0] = (byte)0x00;
		sCommand[1] = (byte)0xA4;
		sCommand[2] = (byte)0x00;
		sCommand[3] = (byte)0x00;//不返回
		sCommand[4] = (byte)0x02;
		sCommand[5] = ADFID[0];
		sCommand[6] = ADFID[1];
		
		return SmartCard_Exchange(sCommand);
	}
	public boolean SelectEF(byte[] EFID)
	{
		byte[] sCommand = new byte[7];
		//00A402000215fe
		sCommand[0] = (byte)0x00;
		sCommand[1] = (byte)0xA4;
		sCommand[2] = (byte)0x02;
		sCommand[3] = (byte)0x00;//不返回
		sCommand[4] = (byte)0x02;
		sCommand[5] = EFID[0];
		sCommand[6] = EFID[1];
		
		return SmartCard_Exchange(sCommand);
	}
	/**
	 * P1 and P2 carry the offset, Le the byte count; success returns a copy of the valid part of
	 * Response, failure returns null.
	 */
	public byte[] ReadBinary(byte P1, byte P2, byte Le)
	{
		byte[] sCommand = new byte[5];
		byte[] result = null;        //返回的结果
		boolean retVal = false;
		
		sCommand[0] = (byte)0x00;
		sCommand[1] = (byte)0xB0;
		sCommand[2] = P1;
		sCommand[3] = P2;
		sCommand[4] = Le;
		
		retVal = SmartCard_Exchange(sCommand);
		
		if(retVal)
		{
			result = new byte[ResponseLength];
			for(int i = 0; i<ResponseLength; i++)
			{
				result[i] = Response[i];
			}
	
			return result;
		}
		else
		{
			return result;
		}
	}
	
	public byte GetSW1()
	{
		return SW1;
	}
	
	public byte GetSW2()
	{
		return SW2;
	}
	
	
	public int GetMaxLength()
	{
		return dep.getMaxTransceiveLength();
	}
	
	/**
	 * Hands out the buffer itself, which the next exchange overwrites.
	 */
	public byte[] GetResponse()
	{
		return Response;
	}
	
}//CpuCards

/*
 * Decrypts a byte array with AES using a key made from a fixed string, strips zero bytes and
 * returns the text; any failure is logged and gives null.
 */
package com.norsano.randomcams;

import android.util.Log;

import java.io.ByteArrayOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class AES {
	static final String AES_V1_KEY = "YOUR_AES_KEY_16B";
	private static final String TAG = "___MainActivity"; 

    public static String decryptString(byte[] encryptedBytes){
		String decryptedValue = null;
		try
		{
			String passkey = AES_V1_KEY;
			
			SecretKeySpec key = new SecretKeySpec(passkey.getBytes(), "AES"); 
	        // ECB without padding needs an input length that is a multiple of 16 bytes; other
	        // lengths throw, and the method returns null.
	        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding"); 
	        cipher.init(Cipher.DECRYPT_MODE,key);
	        byte[] decryptedBytes = cipher.doFinal(encryptedBytes);
	        // drop zero padding bytes
	        ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Every zero byte is removed, including any inside the text, before the bytes are
			// decoded with the default charset.
			for(int i=0; i<decryptedBytes.length; i++){
				if (decryptedBytes[i] != 0x00) bos.write(decryptedBytes[i]);
			}
			decryptedValue = bos.toString();
			
		}
		catch (Exception ex)
		{
			Log.e(TAG,"decryptString Exception",ex);
		}
		return decryptedValue;
	}

}

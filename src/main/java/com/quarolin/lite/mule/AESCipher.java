/*
 * Static AES helpers in CBC mode with PKCS5 padding. Text is exchanged as Base64 ciphertext and a
 * Base64 IV joined by a colon. Both methods return null below API level 26, where java.util.Base64
 * is not available, and on any exception.
 */
package com.quarolin.lite.mule;

import android.os.Build;

import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AESCipher {
	private static final String CIPHER_NAME = "AES/CBC/PKCS5PADDING";
	private static final int CIPHER_KEY_LEN = 16; // 128 bits
	
	public static String encrypt(String key, String iv, String cleartext) 
	{
		if (Build.VERSION.SDK_INT < 26) {
			return null;
		} 
		else 
		{
			try 
			{
				// The key is forced to 16 characters: "abc" gets thirteen "0" characters appended,
				// and a 20-character key keeps its first 16. Length is counted in chars, not UTF-8
				// bytes.
				if (key.length() < CIPHER_KEY_LEN) 
				{
					int numPad = CIPHER_KEY_LEN - key.length();
					
					for(int i = 0; i < numPad; i++) 
					{
						key += "0"; //0 pad to len 16 bytes
					}
				} 
				else if (key.length() > CIPHER_KEY_LEN) 
				{
					key = key.substring(0, CIPHER_KEY_LEN); //truncate to 16 bytes
				}
	
				// The IV string's UTF-8 bytes must be 16 long for AES-CBC, otherwise init throws
				// and null is returned.
				IvParameterSpec ivSpec = new IvParameterSpec(iv.getBytes("UTF-8"));
				SecretKeySpec newKey = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
				Cipher cipher = Cipher.getInstance(CIPHER_NAME);
				cipher.init(Cipher.ENCRYPT_MODE, newKey, ivSpec);
				
				byte[] cipherText = cipher.doFinal(cleartext.getBytes());
	
				// The IV travels with the ciphertext, after the colon, so decrypt needs only the
				// key.
				return (Base64.getEncoder().encodeToString(cipherText) + ":" + Base64.getEncoder().encodeToString(iv.getBytes("UTF-8")));
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
				return null;
			}
		}
	}
	
	public static String decrypt(String key, String encoded) 
	{
		// The key is used as given, with no padding or truncation, so a key that encrypt padded
		// must be passed in padded form.
		if (Build.VERSION.SDK_INT < 26) {
			return null;
		}
		else
		{
			try 
			{
				// parse out cyphertext and iv (parts split by ":")
				String[] parts = encoded.split(":");
				
				// Part 0 is the ciphertext and part 1 the IV. Input without a colon throws and
				// ends in null.
				IvParameterSpec iv = new IvParameterSpec(Base64.getDecoder().decode(parts[1]));
				SecretKeySpec skeySpec = new SecretKeySpec(key.getBytes("UTF-8"), "AES");
				Cipher cipher = Cipher.getInstance(CIPHER_NAME);
				cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
				byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(parts[0]));
				
				return new String(decrypted);
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			return null;
		}
	
	}
}

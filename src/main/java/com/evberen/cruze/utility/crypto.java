/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding, using the same static
 * IV in both directions. Both methods derive the key from a string through the helper below, so
 * data decrypts only with the same key string.
 */
package com.evberen.cruze.utility;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class crypto {
	
	// All-zero IV shared by encryption and decryption
	private static final byte[] iv = new byte[16]; 
	public static byte[] encryptWithAESKey(byte[] data, String key) {
	        byte[] newData = null;
	        try {
	             String paddedKey = get16ByteKey(key);
	             // Sixteen ASCII characters give a 16-byte AES-128 key; non-ASCII characters
	             // encode to more bytes, and lengths other than 16, 24 or 32 make init throw.
	             SecretKey secKey = new SecretKeySpec(paddedKey.getBytes("UTF-8"), "AES");
	             Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	             cipher.init(Cipher.ENCRYPT_MODE, secKey, new IvParameterSpec(iv));
	             newData = cipher.doFinal(data);
	         } catch (Exception e) {
	             // Failures are only printed, so the method returns null.
	             e.printStackTrace();
	         }
	     
	         return newData;
	     }
	 
	// Pads the key with zeros and cuts it to 16 characters
	private static String get16ByteKey(String key) {
	         String zeros = "0000000000000000";
	         // For example, "abc" becomes "abc0000000000000", a 20-character key keeps its first
	         // 16, and a null key yields "null000000000000".
	         return (key + zeros).substring(0, 16);
	     }
	 
	public static byte[] decryptWithAESKey(byte[] inputData, String key) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException, InvalidAlgorithmParameterException {
	        byte[] newData = null;
	        try {
	             String paddedKey = get16ByteKey(key);
	             Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
	             SecretKey secKey = new SecretKeySpec(paddedKey.getBytes("UTF-8"), "AES");
	             cipher.init(Cipher.DECRYPT_MODE, secKey, new IvParameterSpec(iv));
	             newData = cipher.doFinal(inputData);
	            
	        } catch (Exception e) {
	            e.printStackTrace();
	            // Unlike encryption, decryption rethrows after printing; a wrong key usually
	            // surfaces as BadPaddingException.
	            throw e;
	        }
	     
	         return newData;
	     }
	
}

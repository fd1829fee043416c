/*
 * Encrypts and decrypts strings with DES in CBC mode with PKCS5 padding, and carries the
 * ciphertext as Base64 text. The constructor sets up one cipher for each direction from the same
 * key and IV, so decrypt reverses encrypt for any one instance.
 */
package de.galvaza.android.digipaper.util;

import biz.source_code.base64Coder.Base64Coder;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypt {
    Cipher ecipher;

    Cipher dcipher;

    /**
     * The key is the first block-size characters of in, taken as US-ASCII bytes; a shorter string
     * throws inside the constructor, where the error is only printed. Any failure here leaves the
     * ciphers unusable, so later calls return null.
     */
    Crypt(String in) {
      try {
        ecipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        dcipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
        SecretKeySpec key = new SecretKeySpec(in.substring(0, ecipher.getBlockSize()).getBytes("US-ASCII"), "DES");
        ecipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[ecipher.getBlockSize()]));
        dcipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[dcipher.getBlockSize()]));
      } catch (NoSuchPaddingException e) {
        e.printStackTrace();
      } catch (NoSuchAlgorithmException e) {
        Provider[] prov = Security.getProviders();
    	for(int i = 0; prov != null && i < prov.length; i++)
      		System.out.println(prov[i]);
      } catch (InvalidKeyException e) {
        e.printStackTrace();
      } catch (Throwable e) {
          e.printStackTrace();
      }
    }

    
    /**
     * Returns Base64 text, or null if encoding or encryption fails.
     */
    public String encrypt(String str) {
      try {
        byte[] utf8 = str.getBytes("UTF8");
        byte[] enc = ecipher.doFinal(utf8);
        return new String(Base64Coder.encode(enc));
      } catch (Throwable e) {
        System.err.println(e.getClass() + ":" + e.getMessage());
      }
      return null;
    }

    
    /**
     * Returns the decrypted text, or null if the input is not valid Base64 or decryption fails,
     * for example because of bad padding.
     */
    public String decrypt(String str) {
      try {
        byte[] dec = Base64Coder.decode(str);
        byte[] utf8 = dcipher.doFinal(dec);
        return new String(utf8);
      } catch (Throwable e) {
        System.err.println(e.getClass() + ":" + e.getMessage());
      }
      return null;
    }

}

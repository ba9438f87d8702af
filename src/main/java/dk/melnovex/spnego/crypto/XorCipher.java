/*
 * Scrambles strings by XOR-ing their UTF-8 bytes with a repeating key and emits the result as
 * Base64 text with a "{base64}" prefix. parseEncoded turns either that form or colon-separated hex
 * into bytes, and is used both for keys and for ciphertexts. encryptString and decryptString wrap
 * the whole path and turn any exception into null.
 */
package dk.melnovex.spnego.crypto;

import dk.melnovex.spnego.utils.Base64;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;

/**
 * XOR scrambling of strings with a key given as "{base64}..." or as colon separated hex bytes.
 */
public class XorCipher {

    public static final String COPYRIGHT = "(c) 2004 Example Software Ltd. All Rights Reserved.";

    private static String toHex(byte[] data) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++) {
           int d = (int) (data[i] & 0xff);
           if (d < 16) {
                sb.append("0");        
           }
           sb.append(Integer.toHexString(d));
           if (i < data.length - 1) {
               sb.append(":");
           }
        }
        return("{hex}" + sb.toString());
    }

    private static String toBase64(byte[] data) {
    	try {
    		return("{base64}" + new String(Base64.encode(data), "UTF-8"));
    	} catch (UnsupportedEncodingException uee) {
    		return("{base64}" + new String(Base64.encode(data)));    		   		
    	}
    }        
    
    /**
     * Anything without the "{base64}" prefix is treated as colon-separated hex, and each segment
     * is expected to be two hex digits.
     */
    private static byte[] parseEncoded(String enc) {
    	if (enc.startsWith("{base64}")) {
            enc = enc.substring("{base64}".length(), enc.length());
        	try {
        		return(Base64.decode(enc.getBytes("UTF-8")));
        	} catch (UnsupportedEncodingException e) {
        		return(Base64.decode(enc.getBytes()));    		   		
        	}    		
    	} else {
            // The first pass only counts colons, to size the output array.
            int fColon = 0;
            int start = 0;    	

            while (start < enc.length()) {
                int c = enc.indexOf(':', start);
                if (c == -1) {
                    break;
                } else {
                    fColon++;
                    start = c + 1;
                }
            }

            // Each byte takes two digits plus one separator except the last, so "0a:ff" (length 5,
            // one colon) gives (5-1)/2 = 2 bytes.
            byte[] key = new byte[(enc.length() - fColon) / 2];
            int pos = 0;
            start = 0;
            while (start < enc.length()) {
                int colon = enc.indexOf(':', start);
                if (colon == -1) {
                    colon = enc.length();
                }
                // Values above 7f wrap when cast: "ff" parses to 255 and is stored as (byte)-1.
                int b = Integer.parseInt(enc.substring(start, colon), 16);
                key[pos++] = (byte) b;
                start = colon + 1;
            }

            return(key);
    	}    	
    }
       
    /**
     * A malformed key, or an empty key (which makes the modulo in xorBytes throw
     * ArithmeticException), is caught here and yields null.
     */
    public static String encryptString(String plainString, String key) {
    	try {
    		return(XorCipher.toBase64(xorBytes(plainString.getBytes("UTF-8"), parseEncoded(key))));
    	} catch (Exception e) {    	
    		return(null);
    	}
    }
    
    /**
     * The ciphertext may be given in either encoding that parseEncoded accepts, and XOR with the
     * same key restores the original UTF-8 bytes.
     */
    public static String decryptString(String encString, String key) {
    	try {
    		return(new String(xorBytesCopy(parseEncoded(encString), parseEncoded(key)), "UTF-8"));
    	} catch (Exception e) {    	
    		return(null);
    	}    	
    }
    
    /**
     * The key repeats: byte i uses key[i % key.length], so with a 10-byte key, byte 12 uses
     * key[2]. The input array is overwritten with the result as well as copied into the returned
     * array.
     */
    public static byte[] xorBytes(byte[] unencrypted, byte[] key) {
    	byte[] encrypted = new byte[unencrypted.length];
    	
    	for (int i = 0; i < encrypted.length; i++) {
            unencrypted[i] = (byte) (unencrypted[i] ^ key[i % key.length]);
            encrypted[i] = unencrypted[i];
    	}
    	
    	return encrypted;
    }

    /**
     * Same XOR as xorBytes, which is its own inverse; the encrypted array passed in is also
     * overwritten in place.
     */
    public static byte[] xorBytesCopy(byte[] encrypted, byte[] key) {
    	byte[] unencrypted = new byte[encrypted.length];
    	
    	for (int i = 0; i < encrypted.length; i++) {
            encrypted[i] = (byte) (encrypted[i] ^ key[i % key.length]);
            unencrypted[i] = encrypted[i];
    	}
    	
    	return unencrypted;
    }  
        
    /**
     * mainArgs[0] is required; a second argument supplies the key in either accepted encoding,
     * otherwise 10 random bytes from SecureRandom are used.
     */
    public static void main(String[] mainArgs) {
    	byte[] key = new byte[10];
    	String plainPassword = mainArgs[0];
    	if (mainArgs.length == 2) {
    		key = parseEncoded(mainArgs[1]);
    	} else {
    		SecureRandom rnd = new SecureRandom();
        	rnd.nextBytes(key);    		
    	}

    	// Each line prints text recovered by decryptString from an inline hex pair, followed by
    	// the password, the key, the ciphertext and the round-tripped plaintext.
    	System.out.println(decryptString("7c:0b:06:8b:cf:89:f5:a2:a9", "11:6e:75:f8:ae:ee:90:98:89:77") + plainPassword);
    	System.out.println(decryptString("e2:35:35:af:b8", "89:50:4c:95:98:f0:10:19:17:29") + toBase64(key));    	
    	System.out.println(decryptString("75:d7:17:11:22:3c:07:c6:2e:12:7d:dc:07:10:3a:2b:16:99:6a", "10:b9:74:63:5b:4c:73:a3:4a:32") + encryptString(plainPassword, toBase64(key)));
    	System.out.println(decryptString("0b:6e:55:3f:0d:a8:f3:fc:19:c7:02:6e:45:3e:15:bf:e2:a3:5d", "6f:0b:36:4d:74:d8:87:99:7d:e7") + decryptString(encryptString(plainPassword, toBase64(key)), toBase64(key)));
    	
    	System.out.println("");
    	System.out.println("/* \"" + plainPassword + "\" */");
    	// Prints a Java source statement holding the ciphertext and the Base64 key, ready to paste
    	// into code.
    	System.out.println("String msg = " + decryptString("2e:3b:b6:c8:3b:6b:9e:5e:25:1d:1f:1b:8a:a3:31:6d:8f:55:2c:19:02:5c:c6", "76:74:e4:8d:55:08:ec:27:55:69") + encryptString(plainPassword, toBase64(key)) + "\",\r\n\"" + toBase64(key) + "\");");
    }
}

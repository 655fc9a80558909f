/*
 * Hashes a string to a lowercase hexadecimal MD5 digest and returns an empty string for null or
 * empty input.
 */
package app.net.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {
    
    /**
    * Extremely simple MD5 function.
    */
    public static String md5(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes() encodes with the platform default charset, so non-ASCII text can hash
            // differently on platforms with different defaults.
            md.update(text.getBytes());
            
            byte byteData[] = md.digest();
            
            // convert the bytes to hex format
            StringBuilder sb = new StringBuilder();
            
            for (byte aByteData : byteData) {
                // Masking with 0xff maps a negative byte into 0..255. A value below 16 gives one
                // digit, for example 0x0a gives "a", and the loop pads it to "0a", so the 16
                // digest bytes always give 32 characters.
                String hex = Integer.toHexString(0xff & aByteData);
                final int minHexSize = 2;
                
                for (int j = Math.max(0, (minHexSize - hex.length())); j > 0; --j) {
                    sb.append('0');
                }
                
                sb.append(hex);
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            
            // Fallback to hashCode() (should be very rare)
            return Integer.toHexString(text.hashCode());
        }
    }
}

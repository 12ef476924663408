/*
 * Computes MD5 values for HTTP Digest-style authentication and renders them as lowercase hex.
 * toHex turns each digest into text, and the three compute methods hash colon-joined fields. Each
 * compute method catches any exception, prints its stack trace and returns null, so callers must
 * handle a null result, for example when username or nonce is null.
 */
package com.brivaro.icvss.digest;

import java.security.MessageDigest;

public class DigestUtil {
	private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
	public static String toHex(byte[] buf){
	    // Capacity is two characters per byte, so a 16-byte MD5 digest gives exactly 32
	    // characters.
	    StringBuffer strBuf = new StringBuffer(buf.length << 1);
	    for (int i = 0; i < buf.length; i++) {
            // Shifting a negative byte sign-extends, and the 0x0f mask drops those bits: byte 0xAB
            // (-85) gives (-85 >> 4) & 0x0f = 0x0A, so 'a', then 0xAB & 0x0f = 0x0B, so 'b',
            // giving "ab".
            strBuf.append(HEX_DIGITS[(buf[i] >> 4) & 0x0f]).append(HEX_DIGITS[buf[i] & 0x0f]);
        }
	    return strBuf.toString();
	}
	
	public static String computeDigestResponse(String algorithm, String username, String passwd, String realm, String nonce, String cnonce){
	    try {
            // H(A1) = MD5(username:realm:passwd)
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so any non-ASCII name is hashed in that
            // encoding.
            messageDigest.update(username.getBytes());
            messageDigest.update((byte) ':');
            messageDigest.update(realm.getBytes());
            messageDigest.update((byte) ':');
            // A null passwd is hashed as an empty password, leaving just username:realm: as the
            // input.
            if (null != passwd)
                messageDigest.update(passwd.getBytes());
            byte[] ha1 = messageDigest.digest();

            // md5-sess: H(A1) = MD5(H(A1):nonce:cnonce)
            if ("md5-sess".equalsIgnoreCase(algorithm)) {
                messageDigest = MessageDigest.getInstance("MD5");
                // The raw 16-byte HA1 digest is fed in here, not its hex form.
                messageDigest.update(ha1);
                messageDigest.update((byte) ':');
                messageDigest.update(nonce.getBytes());
                messageDigest.update((byte) ':');
                messageDigest.update(cnonce.getBytes());
                ha1 = messageDigest.digest();
            }

            return toHex(ha1);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
	}
	
    public static String computeMd5Hash(String username, String passwd){
        try {
            // MD5(username:passwd)
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            messageDigest.update(username.getBytes());
            messageDigest.update((byte) ':');
            messageDigest.update(passwd.getBytes());
            return toHex(messageDigest.digest());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
	
	public static String computeDigestResponseWithQop(String ha1, String ha2, String nonce, String nc, String cnonce, String qop) {
		try {
			MessageDigest messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(ha1.getBytes());
			messageDigest.update((byte) ':');
			messageDigest.update(nonce.getBytes());
			messageDigest.update((byte) ':');
			// With qop null or empty the result is MD5(ha1:nonce:ha2); otherwise nc, cnonce and
			// qop are inserted, giving MD5(ha1:nonce:nc:cnonce:qop:ha2).
			if (null != qop && qop.length() > 0) {
				messageDigest.update(nc.getBytes());
				messageDigest.update((byte) ':');
				messageDigest.update(cnonce.getBytes());
				messageDigest.update((byte) ':');
				messageDigest.update(qop.getBytes());
				messageDigest.update((byte) ':');
			}
			messageDigest.update(ha2.getBytes());
			return toHex(messageDigest.digest());
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}
}

package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.crypto.XorCipher;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;

import java.io.IOException;
import java.math.BigInteger;

final class NegState {

	/**
	 * SPNEGO negState enumeration values: accept-completed 0, accept-incomplete 1, reject 2.
	 */
	static final int ACCEPT_COMPLETED = 0;

	static final int ACCEPT_INCOMPLETE = 1;

	static final int REJECT = 2;

	public static final String copyright = "(c) 2004 Example Corp. All Rights Reserved.";

	private Log log = LogFactory.getLog(getClass().getName());

	/**
	 * This REJECT default is always overwritten by both constructors.
	 */
	private int state = REJECT;

	NegState(int negState) {
		state = negState;
	}

	NegState(byte[] b) throws IOException {
		if(log.isDebugEnabled()) log.debug(XorCipher.decryptString("2f:d4:0b:3b:76:95:91:dc:84:f5","61:b1:6c:69:13:e6:e4:b0:f0:d6")+b.length);
		Asn1Reader r = new Asn1Reader(b);
		// Keeps only the low four bits. For example, 17 (0x11) becomes 1, so large values alias
		// onto the small states.
		state = r.readBigInteger().intValue() & 0x0f;		
		if(log.isDebugEnabled()) log.debug(XorCipher.decryptString("a9:e4:50:ba:d0:31:92:f6:ae:a5:f6:a2:0e:ba:83:74","83:ce:7a:9a:be:54:f5:a4:cb:d6")+state);
	}

	byte[] encode() throws IOException {
		if(log.isDebugEnabled()) log.debug(XorCipher.decryptString("d6:22:5b:14:e5:07:ca:19:b4:03:89:64:05:14:b6:42","fc:08:71:34:8b:62:ad:4b:d1:70")+state);
		Asn1Writer w = new Asn1Writer();		
		// Writes ENUMERATED by hand: the tag, the length, then the minimal two's-complement bytes.
		// State 1 encodes as 0A 01 01.
		w.writeByte(10);// ENUMERATED tag
		// Values 0 to 127 give a single byte, so the length is 1 for all three states.
		byte[] eno = new BigInteger(Integer.toString(this.state)).toByteArray();
		w.writeLength(eno.length);
		w.writeRange(eno,0,eno.length);
		return w.toBytes();
	}

	public String toString() {		
			return XorCipher.decryptString("1d:9a:60:24:d6:a0:ac:2a:8b:fb:6e:df","53:ff:07:76:b3:d3:d9:46:ff:db")+state;
	
	}

	boolean isAcceptCompleted() {
		if(state == ACCEPT_COMPLETED) {
			return true;
		}
		return false;
	}
}

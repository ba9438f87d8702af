package dk.melnovex.spnego.asn1;

import dk.melnovex.spnego.crypto.XorCipher;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERObject;
import dk.melnovex.spnego.org.bouncycastle.asn1.DERObjectIdentifier;
import dk.melnovex.spnego.utils.Base64;
import dk.melnovex.spnego.utils.HexDump;
import dk.melnovex.spnego.utils.Log;
import dk.melnovex.spnego.utils.LogFactory;
import dk.melnovex.spnego.utils.spnego_LicenseManager;

import java.io.IOException;

final class MechTypeList {



	/**
	 * The default list has four entries in a fixed order, and encode() keeps that order. In SPNEGO
	 * the first entry is the preferred mechanism.
	 */
	MechTypeList() throws IOException {
		mechTypes = new String[4];
		mechTypes[0] = XorCipher.decryptString("4a:7f:66:07:67:41:e5:03:68:0f:4b:60:6c:07:6e:5b:e7:03:6e","7b:51:54:29:5f:75:d5:2d:5c:37");
		mechTypes[1] = XorCipher.decryptString("27:70:79:96:68:04:3b:5c:46:17:25:6b:7e:8c:7e:01:25:40:59:14","16:5e:4b:b8:50:30:0b:72:77:26");
		mechTypes[2] = XorCipher.decryptString("cd:27:47:ad:cb:fb:83:65:bc:f4:cf:3c:40:b7:dd:fe:9d:79:a3:f7:d2:3a","fc:09:75:83:f3:cf:b3:4b:8d:c5");
		mechTypes[3] = XorCipher.decryptString("a4:e1:7d:8b:d5:37:20:b0:b0:00:a4:e1:7d:94:d2:37:23:b0:b6:00:a4:ff","95:cf:4e:a5:e3:19:11:9e:84:2e");
		
	}

	MechTypeList(Asn1Reader r) throws IOException {
		if(log.isDebugEnabled()) log.debug(XorCipher.decryptString("72:bb:89:24:61:22:f0:b5:90:79","3f:de:ea:4c:35:5b:80:d0:e3:5a")+r.available());
		spnego_LicenseManager.getInstance()
				.checkUser(spnego_LicenseManager.reserved);
		DERObject[] a = r.readSequence(4);
		// The array is sized from the element count actually read, so an empty sequence gives an
		// empty list.
		mechTypes = new String[a.length];
		for (int i = 0; i < mechTypes.length; i++) {
			mechTypes[i] = DERObjectIdentifier.getInstance(a[i]).identifier;
		}
	}

	byte[] encode() throws IOException {
		Asn1Writer w = new Asn1Writer();
		DERObject[] x = new DERObject[mechTypes.length];
		for (int i = 0; i < mechTypes.length; i++) {
			w = new Asn1Writer();
			x[i] = new DERObjectIdentifier(mechTypes[i]);
		}
		// Entries are written in array order, so the round-trip check in NegTokenInit depends on
		// parse order being kept.
		w.writeSequence(x);
		byte[] xxx = w.toBytes();
		if(log.isDebugEnabled()) log.debug(XorCipher.decryptString("cd:88:2b:75:6a:c9:7d:27:8b:2a:aa:c7:14:6f:62:de","80:ed:48:1d:3e:b0:0d:42:f8:00")+HexDump.xdump(xxx));
		return xxx;
	}

	public String toString() {
		try {
			byte[] encoded = encode();
			return new String(Base64.encode(encoded));
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	private String[] mechTypes;

	/**
	 * Field initializers run before any constructor body, whatever their position in the file. The
	 * logger is therefore set when the Asn1Reader constructor first uses it.
	 */
	private Log log = LogFactory.getLog(getClass().getName());

	public static final String copyright = "(c) 2004 Example Corp. All Rights Reserved.";

}

package dk.melnovex.spnego.crypto;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.util.Random;

import org.junit.Test;

public class ModularMathTest {

	/** A toy RSA key: output = hash(input)^D mod M is checked with E. */
	static final BigInteger P = BigInteger.probablePrime(256, new Random(1)), Q = BigInteger.probablePrime(256, new Random(2));
	static final BigInteger M = P.multiply(Q), E = BigInteger.valueOf(65537),
			D = E.modInverse(P.subtract(BigInteger.ONE).multiply(Q.subtract(BigInteger.ONE)));

	@Test
	public void modularChecksAcceptTheMatchingPowerOnly() throws Exception {
		BigInteger in = new BigInteger("1234567890"), other = in.add(BigInteger.ONE);
		BigInteger out = ModularMath.hashPower(in, M, D);
		ModularMath.verifyHashPower(out, in, M, E);
		assertThrows(Exception.class, () -> ModularMath.verifyHashPower(out, other, M, E));

		BigInteger[] ins = { in, other, BigInteger.TEN };
		BigInteger outs = ModularMath.productPower(ModularMath.hashEach(ins), M, D);
		ModularMath.verifyProductHash(outs, ins, M, E);
		ModularMath.verifyHashedProductPower(outs, ins, M, E);
		ModularMath.verifyProductPower(ModularMath.productPower(ins, M, D), ins, M, E);
		ins[2] = BigInteger.ONE;
		assertThrows(Exception.class, () -> ModularMath.verifyProductHash(outs, ins, M, E));
		assertThrows(Exception.class, () -> ModularMath.verifyProductPower(outs, ins, M, E));
	}

	@Test
	public void singleNegativeHashStillMatches() throws Exception {
		BigInteger in = BigInteger.ZERO;
		while (ModularMath.hash(in).signum() >= 0)
			in = in.add(BigInteger.ONE);
		BigInteger[] ins = { in };
		ModularMath.verifyProductHash(ModularMath.hashPower(in, M, D), ins, M, E);
	}

	@Test
	public void powerCheckedRefusesValuesNotBelowTheModulus() throws Exception {
		assertEquals(BigInteger.valueOf(8), ModularMath.powerChecked(BigInteger.TWO, M, BigInteger.valueOf(3)));
		assertThrows(Exception.class, () -> ModularMath.powerChecked(M, M, E));
		assertThrows(Exception.class, () -> ModularMath.divideModulo(M, M, BigInteger.TWO));
	}
}

/*
 * Modular arithmetic helpers over a modulus M and an exponent Q, built on a SHA-1 hash of each
 * BigInteger's two's-complement bytes. Callers hash values, multiply them mod M, raise results to
 * Q and divide by modular inverses. The verify methods check that output^Q mod M equals an
 * expected hash or product. Range checks and mismatches throw a plain Exception, so the cause
 * can't be told apart by type. The methods read no shared state.
 */
package dk.melnovex.spnego.crypto;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Random;

public class ModularMath {
	
	static Random rand;

	static {
		rand = new Random(System.currentTimeMillis());		
	}
	
    public static BigInteger[] hashEach(BigInteger[] input) throws Exception {
        BigInteger[] result = new BigInteger[input.length];
        for (int i = 0; i < input.length; i++) {
            result[i] = hash(input[i]);
        }
        return result;
    }

    /**
     * Splits input into the bits above bitcount and the low bitcount bits, the inverse of
     * shiftAdd. shiftRight floors, so low stays in [0, 2^bitcount) even for negative input: 11
     * with bitcount 2 gives {2, 3}, and -5 gives {-2, 3}.
     */
    public static BigInteger[] splitBits(BigInteger input, int bitcount){
    	BigInteger high = input.shiftRight(bitcount);
    	BigInteger low = input.subtract(high.shiftLeft(bitcount));
    	return new BigInteger[]{ high, low };
    }

    public static BigInteger productPowerChecked(BigInteger[] input, BigInteger M, BigInteger Q) throws Exception{
        return powerChecked(productModulo(input, M), M, Q);
    }

    /**
     * Computes hash(input) * P^Q mod M and rejects P >= M. The hash may be negative, and the final
     * mod brings the result into [0, M).
     */
    public static BigInteger hashTimesPower(BigInteger input, BigInteger M, BigInteger Q, BigInteger P) throws Exception{
        if ( P.compareTo(M) >= 0 ) {
			throw new Exception("øv");
        }
        return (hash(input).multiply(P.modPow(Q, M))).mod(M);
    }

    /**
     * P must hold at least input.length entries, and P[i] pairs with input[i]. The first
     * out-of-range P[i] aborts the whole array.
     */
    public static BigInteger[] powerEach(BigInteger[] input, BigInteger M, BigInteger Q, BigInteger[] P) throws Exception
    {
        BigInteger[] result = new BigInteger[input.length];
        for (int i = 0; i < input.length; i++) {
            if (P[i].compareTo(M) >= 0 ) {
				throw new Exception("øv");
            }
            result[i] = hashTimesPower(input[i], M, Q, P[i]);
        }
        return result;
    }

    public static BigInteger divideByProduct( BigInteger input, BigInteger M, BigInteger[] divisor ) throws Exception {
        BigInteger product = productModulo(divisor, M);
        return divideModulo(input, M, product);
    }


    /**
     * value must be non-empty, since value[0] seeds the product. Reducing after each
     * multiplication keeps intermediates below M squared: {3, 5} with M 7 gives 3, then 15 mod 7 =
     * 1.
     */
    public static BigInteger productModulo( BigInteger[] value, BigInteger M ) {
        BigInteger product = value[0].mod(M);
        for (int i = 1; i < value.length; i++ ) {
            product = product.multiply(value[i]).mod(M);
        }
        return product;
    }

    /**
     * Checks output^Q ≡ hash(input) mod M. The hash is reduced first because a signed digest can
     * be negative, while modPow never returns a negative value.
     */
    public static void verifyHashPower( BigInteger output, BigInteger input, BigInteger M, BigInteger Q) throws Exception {

        BigInteger power = output.modPow(Q, M);
        BigInteger computed = hash(input).mod(M);
        if ( power.compareTo(computed) != 0 ) {
			throw new Exception("øv");
        }
    }

    public static void verifyProductPower( BigInteger output, BigInteger[] input, BigInteger M, BigInteger Q) throws Exception {
        BigInteger power = output.modPow(Q, M);
        BigInteger computed = productModulo(input, M);
        if ( power.compareTo(computed) != 0 ) {
			throw new Exception("øv");
        }
    }

    public static void verifyHashedProductPower( BigInteger output, BigInteger[] input, BigInteger M, BigInteger Q) throws Exception {
        verifyProductPower(output, hashEach(input), M, Q);
    }

    public static BigInteger hashPower( BigInteger input, BigInteger M, BigInteger Q) throws Exception {
        return hash(input).modPow(Q, M);
    }

    public static void verifyProductHash( BigInteger output, BigInteger[] input, BigInteger M, BigInteger Q) throws Exception {
        BigInteger power = output.modPow(Q, M);
        BigInteger product = productModulo(hashEach(input), M);
        if ( power.compareTo(product) != 0 ) {
			throw new Exception("øv");
        }
    }

    /**
     * A fresh digest per call keeps calls independent. The 20-byte result is read as signed, so a
     * digest whose first byte has its top bit set comes out negative.
     */
    public static BigInteger hash( BigInteger input) throws Exception {
        MessageDigest hex160 = new Sha1Digest();
        hex160.reset();
        byte[] inputBytes = input.toByteArray();
        return new BigInteger (hex160.digest(inputBytes));
    }
    public static BigInteger powerChecked(BigInteger input, BigInteger M, BigInteger Q) throws Exception {
        if ( input.compareTo(M) >= 0 ) {
			throw new Exception("øv");
		}
        return input.modPow(Q, M);
    }
    public static BigInteger shiftAdd(BigInteger hi, BigInteger lo, int bitcount)
    {
        return hi.shiftLeft(bitcount).add(lo);
    }

    public static BigInteger productPower(BigInteger[] input, BigInteger M, BigInteger Q) throws Exception {
        return productModulo(input, M).modPow(Q, M);
    }

    /**
     * Multiplies by the inverse of divisor mod M, and modInverse throws ArithmeticException when
     * no inverse exists. Example: 3 / 2 mod 7 uses inverse 4, giving 12 mod 7 = 5, and 5 * 2 mod 7
     * = 3.
     */
    public static BigInteger divideModulo(BigInteger input, BigInteger M, BigInteger divisor ) throws Exception
    {
    	if ( input.compareTo(M) >= 0 ) {
            throw new Exception("øv");
        	}
        return input.multiply(divisor.modInverse(M)).mod(M);
    }

    public static BigInteger productDivide(BigInteger[] input, BigInteger M, BigInteger divisor ) throws Exception
    {
        BigInteger[] hashInput = hashEach(input);
        return productPower(hashInput, M, divisor);
    }
    
}

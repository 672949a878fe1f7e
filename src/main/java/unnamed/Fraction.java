/*
 * Holds an int numerator and denominator and multiplies two fractions in long arithmetic. The
 * product is reduced by the Euclidean gcd before it is narrowed back to int.
 */
package unnamed;

public final class Fraction {
	public static final Fraction DEG_TO_RAD = new Fraction(1745329, 100000000); // (PI/180)

	public Fraction(int num, int den) {
		numerator = num;
		denominator = den;
	}
	
	public static final long gcd(long m, long n) {
		m = Math.abs(m);
		n = Math.abs(n);
		
		if (n == 0) return m;
		return gcd(n, m % n);
	}
	
	public int numerator;
	
	public int denominator;
	
	public final String toString() {
		return numerator + "/" + denominator;
	}
	
	public final Fraction multiply(Fraction factor) {
		long a = factor.numerator; 
		long b = factor.denominator;
		long c = a * numerator;
		long d = b * denominator;
		
		long g = gcd(c,d);
		c = c / g;
		d = d / g;
		
		// A reduced term that is still outside int range is handled by halving both terms together
		// until they fit, so the result only approximates the exact ratio.
		while (Math.abs(c) > Integer.MAX_VALUE || 
				Math.abs(d) > Integer.MAX_VALUE) {
			c >>= 1; 
			d >>= 1;
		}
		
		return new Fraction((int) c, (int) d);
	}
	
}

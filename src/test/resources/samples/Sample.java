// Scanned by CicsIsoUtilTest, which compiles it with ECJ; the build does not compile it.
public class Sample {
	// a field with a ConstantValue attribute, which the scanner must skip
	static final int LIMIT = 9;
	static int count;
	static final String NAME = String.valueOf(1);
	static {
		count = 1;
	}
	static void set() {
		Other.shared = NAME;
		count = Math.abs(count);
	}
	void quiet() {
	}
}

class Other {
	static String shared;
}

abstract class Shape {
	static int drawn;
	abstract void draw() throws java.io.IOException;
	native void paint();
	static void reset() {
		drawn = 0;
	}
}

class Signatures {
	public static transient Object last;
	protected static volatile long[][] grid;
	public Signatures(String s, int[] a) {
		last = s;
	}
	private static final synchronized strictfp String[][] fill(Object o, double[][] d, char c,
			boolean z, byte b, short s, float f, long j) {
		grid = null;
		return null;
	}
}

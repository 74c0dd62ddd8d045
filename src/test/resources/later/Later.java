// Compiled by CicsIsoUtilTest with ECJ at -1.8: the lambda puts method handle and dynamic call
// entries in the constant pool of a version 52 class.
public class Later {
	static Runnable task = () -> System.out.println("run");
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.eclipse.jdt.core.compiler.batch.BatchCompiler;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs CicsIsoUtil as its users do, in a child java process, on class files that ECJ compiles from
 * src/test/resources/samples: into folder 46 with -1.3 -target 1.2 and into folder 48 with -1.4;
 * src/test/resources/later goes into folder 52 with -1.8.
 */
public class CicsIsoUtilTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	static File root;
	static ResourceBundle bundle = ResourceBundle.getBundle("CicsIsoUtilProps");

	@BeforeClass
	public static void compileSamples() throws Exception {
		root = tmp.getRoot();
		for (String[] level : new String[][] {{"-1.3", "1.2", "46", "/samples"},
				{"-1.4", "1.4", "48", "/samples"}, {"-1.8", "1.8", "52", "/later"}}) {
			String[] args = {level[0], "-target", level[1], "-nowarn", "-preserveAllLocals", "-d",
					new File(root, level[2]).getPath(),
					new File(CicsIsoUtilTest.class.getResource(level[3]).toURI()).getPath()};
			assertTrue(BatchCompiler.compile(args, new PrintWriter(System.out),
					new PrintWriter(System.err), null));
		}
	}

	static String run(String... args) throws Exception {
		List<String> command = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), "CicsIsoUtil"));
		command.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(command).directory(root).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		return out;
	}

	static void jar(String name, String... classes) throws Exception {
		try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(root, name)))) {
			for (String c : classes) {
				jar.putNextEntry(new JarEntry(c));
				jar.write(Files.readAllBytes(new File(root, c).toPath()));
			}
		}
	}

	/** The message as the program prints it: as it stands, or through MessageFormat with parameters. */
	static String msg(String key, Object... args) {
		return args.length == 0 ? bundle.getString(key) : MessageFormat.format(bundle.getString(key), args);
	}

	static String lines(String... lines) {
		return String.join("\n", lines) + "\n";
	}

	static final String HEAD = lines(msg("TITLE"), "", msg("COPYRIGHT_MSG"));

	static String usage() {
		String usage = lines("", msg("USAGE_1"));
		for (int i = 2; i <= 7; i++)
			usage += lines("        " + msg("USAGE_" + i));
		return usage;
	}

	static void assertHas(String out, String... block) {
		assertTrue(out, out.contains(lines(block)));
	}

	@Test
	public void noFilePrintsTitleCopyrightAndUsage() throws Exception {
		assertEquals(HEAD + usage(), run());
	}

	@Test
	public void helpAskedTwiceIsPrintedOnce() throws Exception {
		assertEquals(HEAD + usage() + lines("", msg("NUM_JAR_FILES", "0"), msg("NUM_CLS_FILES", "1")),
				run("-?", "-help", "46/Other.class"));
	}

	@Test
	public void unknownOptionIsNamedAndFilesAreStillScanned() throws Exception {
		String out = run("-x", "46/Other.class");
		assertHas(out, msg("INVALID_OPTION", "-x"));
		assertHas(out, msg("NUM_CLS_FILES", "1"));
	}

	@Test
	public void unmatchedWildcardEndsWithoutTotals() throws Exception {
		assertEquals(HEAD + lines("", msg("NO_FILES", "*.class")), run("*.class"));
	}

	@Test
	public void classFilesListTheMethodsThatWriteStatics() throws Exception {
		assertEquals(HEAD + lines("", msg("READING_CLASS", "46/Sample.class"), "",
				"    Method: <clinit> (Class Initialization)",
				"      " + msg("NUM_STATICS_METHOD"),
				"        static int count", "",
				"    Method: static void set()",
				"      " + msg("NUM_STATICS_METHOD"),
				"        static int count",
				"        java.lang.String shared",
				"        " + msg("DEFINED_IN", "Other"), "",
				"  " + msg("NUM_METHODS", "4"),
				"  " + msg("NUM_STATICS_CLASS", "3"), "",
				msg("NUM_JAR_FILES", "0"),
				msg("NUM_CLS_FILES", "2")),
				run("46/Sample.class", "46/Other.class", "notes.txt", "missing.class"));
	}

	@Test
	public void verboseHeadsEveryClassAndListsStaticCalls() throws Exception {
		String out = run("-v", "46/Sample.class", "46/Other.class");
		assertHas(out, "    Method: <clinit> (Class Initialization)",
				"      " + msg("NUM_STATICS_METHOD"),
				"        static final java.lang.String NAME",
				"        static int count",
				"      " + msg("NUM_INVOKESTATICS"),
				"        java.lang.String valueOf(int)",
				"        " + msg("DEFINED_IN", "java.lang.String"));
		assertHas(out, "  " + msg("NUM_STATICS_CLASS", "4"));
		assertHas(out, msg("READING_CLASS", "46/Other.class"), "",
				"  " + msg("NUM_METHODS", "1"),
				"  " + msg("NUM_STATICS_CLASS", "0"));
	}

	@Test
	public void jarListsEachClassThatWritesStatics() throws Exception {
		jar("several.jar", "46/Sample.class", "46/Other.class", "46/Signatures.class");
		String out = run("several.jar");
		assertHas(out, "", msg("READING_JAR", "several.jar"), "", "  Class: Sample");
		assertHas(out, "", "  Class: Signatures");
		assertFalse(out, out.contains("Class: Other"));
		assertTrue(out, out.endsWith(lines("  " + msg("NUM_STATICS_CLASS", "2"), "",
				msg("NUM_CLASSES", "3"), msg("END_OF_JAR", "several.jar"), "",
				msg("NUM_JAR_FILES", "1"), msg("NUM_CLS_FILES", "0"))));
	}

	@Test
	public void textNamedClassIsNotAClassFile() throws Exception {
		Files.write(new File(root, "Text.class").toPath(), "not a class".getBytes());
		String out = run("Text.class", "46/Other.class");
		assertHas(out, "", msg("BAD_CLASS", "Text.class"));
		assertHas(out, msg("NUM_CLS_FILES", "1"));
	}

	@Test
	public void classNewerThanVersion46IsRejected() throws Exception {
		jar("mixed.jar", "46/Sample.class", "48/Other.class", "46/Signatures.class");
		jar("later.jar", "52/Later.class");
		String out = run("48/Other.class", "mixed.jar", "later.jar");
		assertTrue(out, out.startsWith(HEAD + lines(msg("BAD_VERSION", "48", "0"), "",
				msg("READING_JAR", "mixed.jar"), "", "  Class: Sample")));
		assertHas(out, "  Class: Other", msg("BAD_VERSION", "48", "0"), "",
				msg("NUM_CLASSES", "1"), msg("END_OF_JAR", "mixed.jar"));
		assertFalse(out, out.contains("Signatures"));
		// a pool with method handle and dynamic call entries is read through to the version check
		assertHas(out, "  Class: Later", msg("BAD_VERSION", "52", "0"), "",
				msg("NUM_CLASSES", "0"), msg("END_OF_JAR", "later.jar"));
	}

	@Test
	public void bytecodeWalkFindsPutstaticAfterEveryOperandForm() throws Exception {
		String out = run("46/Walk.class");
		String fields = "      " + msg("NUM_STATICS_METHOD");
		// tableswitch and lookupswitch, each at more than one alignment
		assertHas(out, "    Method: static void switches(int)", fields, "        static int a",
				"        static int b", "        static int c", "        static int d",
				"        static int e");
		// ldc2_w of a long and a double, which take two pool slots each
		assertHas(out, "    Method: static void constants()", fields, "        static int a",
				"        static long big", "        static double real");
		// try/finally through jsr and ret
		assertHas(out, "    Method: static void guarded()", fields, "        static int a",
				"        static int b", "        static int c");
		// iload and iinc widened for local 273
		assertHas(out, "    Method: static void wide(int)", fields, "        static int a", "");
		assertHas(out, "  " + msg("NUM_METHODS", "5"), "  " + msg("NUM_STATICS_CLASS", "12"));
	}

	@Test
	public void descriptorsPrintWithModifiersAndArrays() throws Exception {
		assertHas(run("46/Signatures.class"),
				"    Method: <init> (Constructor) Signatures(java.lang.String, int[])",
				"      " + msg("NUM_STATICS_METHOD"),
				"        public static transient java.lang.Object last", "",
				"    Method: private static final synchronized strictfp java.lang.String[][] "
						+ "fill(java.lang.Object, double[][], char, boolean, byte, short, float, long)",
				"      " + msg("NUM_STATICS_METHOD"),
				"        protected static volatile long grid[][]");
	}

	@Test
	public void abstractAndNativeMethodsAreSkippedAndTheClassReadOn() throws Exception {
		assertHas(run("46/Shape.class"), "    Method: static void reset()",
				"      " + msg("NUM_STATICS_METHOD"), "        static int drawn", "",
				"  " + msg("NUM_METHODS", "2"));
	}
}

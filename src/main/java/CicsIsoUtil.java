/*
 * Scans Java class files and jar archives named on the command line. For each class it reports the
 * methods that store into static fields with putstatic and, in verbose mode, the static methods
 * they call with invokestatic. main loads the message bundle, reads the options and creates one
 * instance for each .jar or .class argument that opens; the constructor sends the single file, or
 * each jar entry, through processClass. processClass reads the class format in stream order, and
 * processMethod hands each Code attribute to processCode, whose collected constant pool indexes
 * are then resolved and printed. Counters and print flags are static and shared across all files,
 * while the constant pool and the current class and method names belong to each instance.
 */
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarInputStream;

public class CicsIsoUtil {

	private final static String COPYRIGHT = "Licensed Materials - Property "
			+ "of Example Corp 5697-E93 (c) Copyright Example Corp. 2006 All Rights "
			+ "Reserved. US Government Users Restricted Rights - Use, "
			+ "duplication or disclosure restricted by GSA ADP Schedule "
			+ "Contract with Example Corp.";
	private final static String sccsid = "%Z% %W% %I% %E% %U%";
	
	final static int CONSTANT_Utf8               = 1;
	final static int CONSTANT_Integer            = 3;
	final static int CONSTANT_Float              = 4;
	final static int CONSTANT_Long               = 5;
	final static int CONSTANT_Double             = 6;
	final static int CONSTANT_Class              = 7;
	final static int CONSTANT_String             = 8;
	final static int CONSTANT_Fieldref           = 9;
	final static int CONSTANT_Methodref          = 10;
	final static int CONSTANT_InterfaceMethodref = 11;
	final static int CONSTANT_NameAndType        = 12;
	final static int CONSTANT_MethodHandle       = 15;
	final static int CONSTANT_MethodType         = 16;
	final static int CONSTANT_Dynamic            = 17;
	final static int CONSTANT_InvokeDynamic      = 18;
	final static int CONSTANT_Module             = 19;
	final static int CONSTANT_Package            = 20;

	/**
	 * Compared with the first four bytes read by readU4. As an int literal this value is negative,
	 * and readU4's shifted sum wraps to the same negative value, so the equality holds.
	 */
	final static int CLASS_MAGIC   = 0xcafebabe;
	// highest class file major version that is accepted
	final static int CLASS_MAX_VERSION = 46;

	/**
	 * Results of processClass and processMethod. RETURN_NOT_CLASS_FILE and RETURN_BAD_VERSION
	 * change what the constructor does, while RETURN_METHOD_IGNORED only keeps a method out of the
	 * printed method count.
	 */
	final static int RETURN_OK             =  0;
	final static int RETURN_NOT_CLASS_FILE = -1;
	final static int RETURN_BAD_VERSION    = -2;
	final static int RETURN_METHOD_IGNORED = -3;

	final static int ACC_PUBLIC       = 0x0001;
	final static int ACC_PRIVATE      = 0x0002;
	final static int ACC_PROTECTED    = 0x0004;
	final static int ACC_STATIC       = 0x0008;
	final static int ACC_FINAL        = 0x0010;
	final static int ACC_SYNCHRONIZED = 0x0020;
	final static int ACC_VOLATILE     = 0x0040;
	final static int ACC_TRANSIENT    = 0x0080;
	final static int ACC_NATIVE       = 0x0100;
	final static int ACC_ABSTRACT     = 0x0400;
	final static int ACC_STRICT       = 0x0800;

	final static String RESOURCE_BUNDLE_NAME = "CicsIsoUtilProps";
	final static String MISSING_RESOURCE = "Missing Resource Bundle";
	/**
	 * Loaded in main before any message is printed. Every getMessage overload dereferences it, so
	 * a lookup before main has set it throws NullPointerException.
	 */
	static ResourceBundle bundle = null;

	final static String TITLE        = "TITLE";
	final static String COPYRIGHT_MSG= "COPYRIGHT_MSG";
	final static String NO_FILES     = "NO_FILES";
	final static String INVALID_OPTION = "INVALID_OPTION";
	final static String BAD_CLASS    = "BAD_CLASS";
	final static String READING_JAR  = "READING_JAR";
	final static String READING_CLASS= "READING_CLASS";
	final static String END_OF_JAR   = "END_OF_JAR";
	final static String NUM_JAR_FILES= "NUM_JAR_FILES";
	final static String NUM_CLS_FILES= "NUM_CLS_FILES";
	final static String NUM_CLASSES  = "NUM_CLASSES";
	final static String NUM_METHODS  = "NUM_METHODS";
	final static String NUM_STATICS_CLASS = "NUM_STATICS_CLASS";
	final static String NUM_STATICS_METHOD= "NUM_STATICS_METHOD";
	final static String NUM_INVOKESTATICS = "NUM_INVOKESTATICS";
	final static String DEFINED_IN   = "DEFINED_IN";
	final static String BAD_VERSION  = "BAD_VERSION";
	/**
	 * Key prefix that usage joins with a number, giving keys such as USAGE_1.
	 */
	final static String USAGE        = "USAGE_";

	final static String ARG_WHAT      = "-?";
	final static String ARG_HELP      = "-help";
	final static String ARG_V         = "-v";
	final static String ARG_VERBOSE   = "-verbose";
	final static String CLINIT        = "<clinit>";
	final static String CTOR          = "<init>";
	/**
	 * The closing parenthesis comes from processMethod, which always ends a method line with
	 * println(")"), so <clinit> shows as "(Class Initialization)".
	 */
	final static String CLASS_INIT    = " (Class Initialization";
	final static String CONSTRUCTOR   = " (Constructor) ";
	final static String CLASS         = "  Class: ";
	final static String METHOD        = "    Method: ";
	final static String UTF8          = "utf8";
	final static String CODE          = "Code";
	final static String SPACE_1       = " ";
	final static String SPACE_2       = "  ";
	final static String SPACE_6       = "      ";
	final static String SPACE_8       = "        ";
	final static String OPEN_BRACE    = "(";
	final static String CLOSE_BRACE   = ")";
	final static String OPEN_BRACKET  = "[";
	final static String BRACKETS      = "[]";
	final static String STRING        = "java.lang.String";
	final static String BAD_CPTAG     = "CONSTANT_Unknown(";
	final static String PUBLIC        = "public ";
	final static String PRIVATE       = "private ";
	final static String PROTECTED     = "protected ";
	final static String STATIC        = "static ";
	final static String FINAL         = "final ";
	final static String VOLATILE      = "volatile ";
	final static String TRANSIENT     = "transient ";
	final static String SYNCHRONIZED  = "synchronized ";
	final static String NATIVE        = "native ";
	final static String ABSTRACT      = "abstract ";
	final static String STRICT        = "strictfp ";
	final static String TYPE_BYTE     = "B";
	final static String TYPE_CHAR     = "C";
	final static String TYPE_DOUBLE   = "D";
	final static String TYPE_FLOAT    = "F";
	final static String TYPE_INT      = "I";
	final static String TYPE_LONG     = "J";
	final static String TYPE_CLASS    = "L";
	final static String TYPE_SHORT    = "S";
	final static String TYPE_VOID     = "V";
	final static String TYPE_BOOLEAN  = "Z";
	final static String BYTE          = "byte";
	final static String CHAR          = "char";
	final static String DOUBLE        = "double";
	final static String FLOAT         = "float";
	final static String INT           = "int";
	final static String LONG          = "long";
	final static String SHORT         = "short";
	final static String VOID          = "void";
	final static String BOOLEAN       = "boolean";
	/**
	 * Number of USAGE_n keys that usage reads from the bundle, counting from 1.
	 */
	final static int    USAGE_LINE_COUNT = 7;

	/**
	 * Static state shared by main, every instance and every file. isJar chooses jar or
	 * single-class handling, and classPrinted lets the class header print at most once per class.
	 * usagePrinted limits the usage text to one showing, and psClass, psMethod and isMethod count
	 * putstatic and invokestatic instructions for the current class and method.
	 */
	static boolean  isJar        = false;
	static boolean  printVerbose = false;
	static boolean  classPrinted = false;	
	static boolean  usagePrinted = false;
	static int      nJars        = 0;
	static int      nClasses     = 0;
	static int      psClass      = 0;
	static int      psMethod     = 0;
	static int      isMethod     = 0;
	/**
	 * Path of the current .class argument, used in the class header and in BAD_CLASS; it is not
	 * updated for jar entries.
	 */
	static String   classFilename= null;
	/**
	 * Rebuilt by processClass for each class. The list is indexed by constant pool index,
	 * className holds the dotted class name, and methodName holds the name of the last method that
	 * is neither abstract nor native.
	 */
	ArrayList constantPool = null;
	String className = null;
	String methodName = null;

	/**
	 * Constant pool entry
	 *
	 */
	class ConstantPoolEntry {
		/**
		 * utf8Str holds the text of a Utf8 entry. index1 holds the single index of Class, String,
		 * MethodType, Module and Package entries. index1 and index2 hold the class and NameAndType
		 * indexes of Fieldref and Methodref, or the name and descriptor indexes of NameAndType.
		 */
		String utf8Str;
		int index1;
		int index2;
		/**
		 * Set by processClass on the Utf8 entry that a field's name index points to, and read back
		 * by printStatics for fields of the same class; zero otherwise.
		 */
		int accFlags = 0;

		ConstantPoolEntry() {
			utf8Str = null;
			index1 = 0;
			index2 = 0;
		}
		ConstantPoolEntry(String utf8) {
			utf8Str = utf8;
			index1 = 0;
			index2 = 0;
		}
		ConstantPoolEntry(int index1) {
			utf8Str = null;
			this.index1 = index1;
			index2 = 0;
		}
		ConstantPoolEntry(int index1, int index2) {
			utf8Str = null;
			this.index1 = index1;
			this.index2 = index2;
		}

		String getName() {
			return utf8Str;
		}
		int getIndex1() {
			return index1;
		}
		int getIndex2() {
			return index2;
		}
		int getAccessFlags() {
			return accFlags;
		}
		void setAccessFlags(int flags) {
			accFlags = flags;
		}
	}


	/**
	 * Options that appear before the first file argument are applied. From the first non-option
	 * argument on, the inner loop uses up every remaining argument, reads only names ending in
	 * .jar or .class, and silently passes over the rest, including later options and files that
	 * can't be opened. If no non-option argument is found, usage is shown and no totals are
	 * printed.
	 */
	public static void main(String [] args) throws IOException {
		FileInputStream fis = null;

		// check for language resource bundle
		try {
			// Without the bundle no message can be formatted, so the run stops after printing a
			// fixed line.
			bundle = ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME);
		} catch(MissingResourceException mre) {
			System.out.println(MISSING_RESOURCE+RESOURCE_BUNDLE_NAME);
			return;
		}
		copyright();

		// Labeled block; breaking out of it skips the usage fallback and goes on to print the
		// totals.
		processArgs: {
			for(int i = 0; i < args.length; i++) {
				if (args[i].startsWith("-")) {
					if ( args[i].equals(ARG_WHAT) || args[i].equals(ARG_HELP))
						usage();
					else
						if ( args[i].equals(ARG_V) || args[i].equals(ARG_VERBOSE))
							printVerbose = true;
						else
							System.out.println(getMessage(INVALID_OPTION, args[i]));
				} 
				else {
					// Check for no classes or jars found
					if ((i == args.length - 1)) {
						// A last argument that still contains '*', '?' or '[' is taken as a file
						// pattern that matched nothing. The run ends with NO_FILES and prints no
						// totals.
						char [] wcChars = {'*', '?', '['};
						for(int j = 0; j < wcChars.length; j++) {
							if (args[i].indexOf(wcChars[j]) != -1) {
								newLine();
								System.out.println(getMessage(NO_FILES, args[i]));
								return;
							}
						}
					}
					// Continues with the same i, so the outer loop never resumes; break
					// processArgs follows.
					for(; i < args.length; i++) {
						String arg = args[i];
						if (arg.endsWith(".jar")) {
							// isJar is static state that the constructor and processClass read, so
							// it must be set before the instance is created.
							isJar = true;
							newLine();
							System.out.println(getMessage(READING_JAR, arg));
						} else {
							if (arg.endsWith(".class")) {
								isJar = false;
								// A single class file gets its header flag reset here; jar entries
								// reset it in processClass.
								classPrinted = false;
								classFilename = arg;								
							} else 
								continue;
						}
						// The constructor does all of the reading and closes the stream itself. A
						// missing file is skipped with no message and isn't counted.
						try {
							fis = new FileInputStream(arg);
							new CicsIsoUtil(fis);
							if(isJar) {
								System.out.println(getMessage(END_OF_JAR,arg));
							}
						} catch (FileNotFoundException e) {
							continue;
						}
					}
					break processArgs;
				}
			}
			// Reached only when every argument starts with '-', or when there are no arguments.
			// usage prints nothing if -? already showed it.
			usage();
			return;
		}
		newLine();
		System.out.println(getMessage(NUM_JAR_FILES,String.valueOf(nJars)));
		System.out.println(getMessage(NUM_CLS_FILES,String.valueOf(nClasses)));
	}
 
	/**
	 * Constructor
	 *
	 */
	CicsIsoUtil(FileInputStream fis) throws IOException  {
		// Reads one whole file during construction. getNextJarEntry positions jis at each entry's
		// data, which processClass reads as a class file. The class count rises for every entry
		// whose result isn't RETURN_BAD_VERSION, and the first such result ends the walk, leaving
		// later entries unread.
		if (isJar) {
			nJars++;
			// The false argument turns off signature verification; a leading manifest is consumed
			// by JarInputStream and not returned as an entry.
			JarInputStream jis = new JarInputStream(fis,false);
			JarEntry je = jis.getNextJarEntry();
			int numClasses = 0;
			while (je != null) {
				if (processClass(jis) != RETURN_BAD_VERSION) {
					numClasses++;
					je = jis.getNextJarEntry();					
				} else
					je = null;
			}
			jis.close();
			newLine();
			System.out.println(getMessage(NUM_CLASSES,String.valueOf(numClasses)));
		} else {
			// Only RETURN_NOT_CLASS_FILE is reported here. A class rejected for its version has
			// already printed BAD_VERSION and is still counted in nClasses.
			if (processClass(fis) == RETURN_NOT_CLASS_FILE) {
				newLine();
				System.out.println(getMessage(BAD_CLASS,classFilename));
			} else 
				nClasses++;
			fis.close();			
		}
	}

	/**
	 * Methods
	 *
	 */
	int processClass(InputStream is) throws IOException {
		// Parses one class from the stream's current position, in file order. It returns
		// RETURN_NOT_CLASS_FILE when the first four bytes aren't the magic number and
		// RETURN_BAD_VERSION when the major version exceeds CLASS_MAX_VERSION. The stream can't
		// seek, so every part is read or skipped in sequence, and a miscounted skip anywhere
		// misaligns all later reads.
		int rc = RETURN_OK;
		// Each jar entry is a new class, so its header must be able to print again; for single
		// files main has already reset the flag.
		if (isJar)
			classPrinted = false;
		psClass = 0;
		if (readU4(is) == CLASS_MAGIC) {
			// The minor version comes before the major version in the file; both are used only for
			// the BAD_VERSION message.
			int minor = readU2(is);
			int major = readU2(is);
			// The pool is built before the version check, so even a class that will be rejected
			// must have a pool this parser can read; an unknown tag throws ClassFormatError.
			buildConstantPool(is);
			// Skips access_flags. this_class follows and names a Class entry whose index1 leads to
			// the Utf8 name, so "java/lang/Object" becomes "java.lang.Object".
			is.skip(2);
			int classIndex = readU2(is);
			int idx = ((ConstantPoolEntry) constantPool.get(classIndex)).getIndex1();
			className = (((ConstantPoolEntry) constantPool.get(idx)).getName()).replace('/', '.');
			if (major > CLASS_MAX_VERSION) {
				if (isJar)
					System.out.println(CLASS+className);
				System.out.println(getMessage(BAD_VERSION,String.valueOf(major),String.valueOf(minor)));
				return RETURN_BAD_VERSION;
			}
			// Skips super_class, then the interfaces table of two bytes per entry, using its
			// count.
			is.skip(2);
			is.skip(readU2(is)*2);
			int fldCount = readU2(is);
			if ( fldCount > 0 ) 
				for(int i = 0; i < fldCount; i++) {
					// Field flags are stored on the Utf8 entry that the field's name index points
					// to. printStatics reaches them through a Fieldref's NameAndType name index,
					// so they are found only when both indexes are equal.
					int accFlags = readU2(is);
					int nameIndex = readU2(is);
					((ConstantPoolEntry) constantPool.get(nameIndex)).setAccessFlags(accFlags);
					// Skips the descriptor index; each field attribute is then skipped as a 2-byte
					// name, a 4-byte length and that many bytes.
					is.skip(2);
					int attrCount = readU2(is);
					if ( attrCount > 0)
						for(int j = 0; j < attrCount; j++) {
							is.skip(2);
							long attrLen = readU4(is);
							is.skip(attrLen);
						}
				}
			// Every method must be read to keep the stream aligned; only methods that
			// processMethod doesn't ignore add to nPrinted.
			int mthdCount = readU2(is);
			int nPrinted = 0;
			for(int i = 0; i < mthdCount; i++) 
				if ((processMethod(is) != RETURN_METHOD_IGNORED))
					nPrinted++;
			// Class attributes are skipped only to bring the stream to the end of the class.
			int attrCount = readU2(is);
			if ( attrCount > 0) 
				for(int j = 0; j < attrCount; j++) {
					is.skip(2);
					long attrLen = readU4(is);
					is.skip(attrLen);
				}
			// Totals print only for a class whose header printed, that is, a class with a
			// putstatic in a method that isn't abstract or native, or any such method when verbose
			// mode is on.
			if (classPrinted) {
				newLine();
				System.out.println(SPACE_2+getMessage(NUM_METHODS,String.valueOf(nPrinted)));
				System.out.println(SPACE_2+getMessage(NUM_STATICS_CLASS,String.valueOf(psClass)));
			}
		} else 
			rc = RETURN_NOT_CLASS_FILE;
		return rc;
	}

	/**
	 * Reads constant_pool_count, then count minus one entries, adding list slots so that a list
	 * index equals the constant pool index. Slot 0 is a blank entry, and Long and Double fill two
	 * slots and advance idx twice. Entries not needed later are skipped by their fixed size and
	 * stored as the shared blank entry. For count 5 holding a Utf8, a Long and a Class entry, the
	 * list ends with five slots.
	 */
	void buildConstantPool(InputStream is) throws IOException {
		int count, tag, length;
		int index1, index2;
		String str;
		byte [] bytes;
		ConstantPoolEntry cpe;
		ConstantPoolEntry blankCPEntry = new ConstantPoolEntry();

		count = readU2(is);
		constantPool = new ArrayList(count);
		constantPool.add(blankCPEntry);

		for (int idx = 1; idx < count; idx++) {
			switch (tag = is.read()) {
			case CONSTANT_Utf8:
				length = readU2(is);
				bytes = new byte[length];
				for(int i = 0; i < length; i++)
					bytes[i] = (byte) is.read();
				// Decoded with the standard UTF-8 charset; for ASCII-only names this gives the
				// same text as the class file's encoding.
				str = new String(bytes,UTF8);
				cpe = new ConstantPoolEntry(str);
				constantPool.add(cpe);
				break;
			case CONSTANT_Class:
			case CONSTANT_String:
			case CONSTANT_MethodType:
			case CONSTANT_Module:
			case CONSTANT_Package:
				index1 = readU2(is); 
				cpe = new ConstantPoolEntry(index1);
				constantPool.add(cpe);
				break;
			case CONSTANT_Fieldref:
			case CONSTANT_Methodref:
			case CONSTANT_NameAndType:
				index1 = readU2(is);
				index2 = readU2(is);
				cpe = new ConstantPoolEntry(index1,index2);
				constantPool.add(cpe);
				break;
			case CONSTANT_Integer:
			case CONSTANT_Float:
			case CONSTANT_InterfaceMethodref:
			case CONSTANT_Dynamic:
			case CONSTANT_InvokeDynamic:
				// Each of these tags carries four bytes: either one 4-byte value or two 2-byte
				// indexes.
				is.skip(4);
				constantPool.add(blankCPEntry);
				break;    
			// Tags of class files newer than version 46 are read only so that the version check
			// after the pool can reject the class.
			case CONSTANT_MethodHandle:
				// One reference-kind byte followed by a 2-byte index.
				is.skip(3);
				constantPool.add(blankCPEntry);
				break;
			case CONSTANT_Long:
			case CONSTANT_Double:
				idx++;
				is.skip(8);
				constantPool.add(blankCPEntry);
				constantPool.add(blankCPEntry);
				break;
			// The size of an unknown entry can't be known, so parsing stops. The stream is closed
			// first, and the error propagates out of main.
			default:
			  is.close();
			  throw new ClassFormatError(BAD_CPTAG+idx+"): "+tag);
			}
		}
	}

	/**
	 * Reads one method_info and scans its Code attribute with processCode. It prints the method's
	 * signature when the method has putstatic instructions, or invokestatic calls in verbose mode,
	 * followed by the static fields it stores and the methods it calls. Abstract and native
	 * methods are read in full to keep the stream aligned, but they return RETURN_METHOD_IGNORED
	 * before any printing or counting.
	 */
	int processMethod(InputStream is) throws IOException {
		String descriptor; 
		int accessFlags;
		boolean skipMethod = false;
		psMethod = 0;
		isMethod = 0;
		TreeSet fieldRefs = new TreeSet();
		TreeSet methodRefs = new TreeSet();
		
		accessFlags = readU2(is);
		if ( (accessFlags & (ACC_ABSTRACT | ACC_NATIVE)) > 0)
			skipMethod = true;
		int nameIndex = readU2(is);
		// For ignored methods methodName keeps the previous method's name, which they never use.
		if ( !skipMethod )
			methodName = ((ConstantPoolEntry) constantPool.get(nameIndex)).getName();		
		int descriptorIndex = readU2(is);
		descriptor  = ((ConstantPoolEntry) constantPool.get(descriptorIndex)).getName();		
		int attrCount = readU2(is);
		int attrLen;
		if ( attrCount > 0) 
			for(int j = 0; j < attrCount; j++) {
				int attrNameIndex = readU2(is);
				String attrname = ((ConstantPoolEntry) constantPool.get(attrNameIndex)).getName();
				attrLen = readU4(is);
				// For Code, processCode reads max_stack, max_locals, code_length and the bytecode.
				// The exception table (eight bytes per entry) and nested attributes are then
				// skipped here, so attrLen isn't used.
				if (attrname.equals(CODE)) {	
					processCode(is,fieldRefs,methodRefs);
					is.skip(readU2(is)*8);
					int codeAttrCount = readU2(is);
					for(int k = 0; k < codeAttrCount; k++) {
						is.skip(2);
						is.skip(readU4(is));
					}
				} else {
					is.skip(attrLen);					
				}
			}
		if ( skipMethod )
			return RETURN_METHOD_IGNORED;    
		// The class header prints once, before the first method line of the class. In verbose mode
		// it prints even when no method line follows.
		if ((! classPrinted)&&(psMethod > 0 || printVerbose)) {
			classPrinted = true;
			newLine();
			if(isJar)
				System.out.println(CLASS+className);
			else
				System.out.println(getMessage(READING_CLASS,classFilename));
		}
		if (psMethod > 0 || (isMethod > 0 && printVerbose)) {
			newLine();
			// <clinit> shows as "Method: <clinit> (Class Initialization)" because its descriptor
			// "()V" has no parameters. A constructor shows the class name where a method name
			// would go, followed by its parameters.
			if ( methodName.equals(CLINIT)) {
				System.out.print(METHOD+methodName+CLASS_INIT);
			} else if ( methodName.equals(CTOR)) {
				System.out.print(METHOD+methodName+CONSTRUCTOR);
				System.out.print(className+OPEN_BRACE);
			} else {
				System.out.print(METHOD+getMethodModifiers(accessFlags));
				// The return type is whatever follows ')' in the descriptor. For
				// "([Ljava/lang/String;)[[I" it is "[[I", n is 2, and "int[][]" is printed.
				String trd = descriptor.substring(descriptor.lastIndexOf(CLOSE_BRACE)+1);
				if (trd.startsWith(OPEN_BRACKET)) {
					int n = trd.lastIndexOf('[')+1;
					System.out.print(getType(trd.substring(n)));
					for(int j = 0; j < n; j++)
						System.out.print(BRACKETS);
				} else
					System.out.print(getType(trd));
				System.out.print(SPACE_1+methodName+OPEN_BRACE);
			}
			// Drops the leading '('; a descriptor with no parameters then starts with ')'.
			String parms = descriptor.substring(1);
			if (! parms.startsWith(CLOSE_BRACE))
				System.out.print(getParms(parms));
			System.out.println(")");
			if (psMethod > 0) {
				// The flag lets printStatics hide the final String fields that <clinit> sets.
				ArrayList statics = printStatics(fieldRefs,methodName.equals(CLINIT));
				if (statics.size() > 0) {
					System.out.println(SPACE_6+getMessage(NUM_STATICS_METHOD));
					for(Iterator it = statics.iterator(); it.hasNext();)
						System.out.println(SPACE_8+it.next());
				}
			}
			if (isMethod > 0 && printVerbose) {
				System.out.println(SPACE_6+getMessage(NUM_INVOKESTATICS));
				printInvokeStatics(methodRefs);
			}
		}
		// Reached only for methods that aren't ignored; printStatics may already have lowered
		// psClass for fields it hid.
		psClass = psClass + psMethod;
		return RETURN_OK;
	}

	/**
	 * Turns a descriptor's parameter list, starting after '(', into comma-separated Java type
	 * names, consuming pd from the front until ')'. Each step counts and removes the leading '['
	 * characters, names the type with getType and appends that many "[]". It then removes one
	 * character, or everything through ';' for a class type. For "I[Ljava/lang/String;)V" the
	 * result is "int, java.lang.String[]". The input must contain ')'.
	 */
	String getParms(String pds) {
		int i = 0;
		boolean firstTime = true;
		StringBuffer pd = new StringBuffer(pds);
		StringBuffer parmBuf = new StringBuffer();
		while (pd.charAt(0) != ')') {
			if (!firstTime)
				parmBuf.append(", ");
			else 
				firstTime = false;

			i = 0;
			while (pd.charAt(0) == '[') {
				pd.deleteCharAt(0);
				i++;
			}

			String tmp = pd.toString();
			parmBuf.append(getType(tmp));
			if (i > 0) {
				while (i > 0) {
					parmBuf.append("[]");
					i--;
				}
			}
			if (tmp.startsWith("L"))
				pd.delete(0, tmp.indexOf(';')+1);
			else
				pd.deleteCharAt(0);
		}
		return parmBuf.toString();
	}

	/**
	 * Walks the bytecode one opcode at a time, skipping each instruction's operands by their fixed
	 * or computed size. It records the constant pool indexes of putstatic operands in fieldRefs
	 * and of invokestatic operands in methodRefs. The sets drop duplicates and keep indexes
	 * sorted, while psMethod and isMethod count every instruction, so a field stored twice counts
	 * 2 but is listed once. Opcodes not listed are treated as having no operand bytes.
	 */
	void processCode(InputStream is,TreeSet fieldRefs,TreeSet methodRefs) throws IOException {
		boolean wide = false;
		int addr = 0;
		int idx, high, low, npairs;
		// Skips max_stack and max_locals, two bytes each.
		is.skip(4);
		int codeLen = readU4(is);
		// addr is the offset of the current opcode; operand bytes are added in the switch
		for (; addr < codeLen; addr++) {
			switch (is.read()) {
			case 16: /* bipush */
			case 18: /* ldc */
			case 188:/* newarray */
				is.skip(1);
				addr++;
				break;
			case 17: /* sipush */
			case 19: /* ldc_w */
			case 20: /* ldc2_w */
			case 153:/* ifeq */
			case 154:/* ifne */
			case 155:/* iflt */
			case 156:/* ifge */
			case 157:/* ifgt */
			case 158:/* ifle */
			case 159:/* if_icmpeq */
			case 160:/* if_icmpne */
			case 161:/* if_icmplt */
			case 162:/* if_icmpge */
			case 163:/* if_icmpgt */
			case 164:/* if_icmple */
			case 165:/* if_acmpeq */
			case 166:/* if_acmpne */
			case 167:/* goto */
			case 168:/* jsr */
			case 178:/* getstatic */
			case 180:/* getfield */
			case 181:/* putfield */
			case 182:/* invokevirtual */
			case 183:/* invokespecial */
			case 187:/* new */
			case 189:/* anewarray */
			case 192:/* checkcast */
			case 193:/* instanceof */
			case 198:/* ifnull */
			case 199:/* ifnonnull */
				is.skip(2);
				addr += 2;
				break;
			case 132:/* iinc */
				// With the wide prefix, iinc has a 2-byte index and a 2-byte constant, four bytes
				// instead of two.
				if (wide) {
					is.skip(4);
					addr += 4;
					wide = false;
					break;
				} else {
					is.skip(2);
					addr += 2;
					break;
				}
			case 21: /* iload */
			case 22: /* lload */
			case 23: /* fload */
			case 24: /* dload */
			case 25: /* aload */
			case 54: /* istore */
			case 55: /* lstore */
			case 56: /* fstore */
			case 57: /* dstore */
			case 58: /* astore */
			case 169:/* ret */
				// With the wide prefix the local variable index takes two bytes instead of one;
				// the flag is cleared once used.
				if (wide) {
					is.skip(2);
					addr += 2;
					wide = false;
					break;
				} else {
					is.skip(1);
					addr++;
					break;
				}
			case 170: /* tableswitch */
				// Padding aligns the operands to a multiple of four from the code start. For an
				// opcode at addr 5, idx is (5+1)%4 = 2, so two padding bytes are skipped and the
				// operands begin at offset 8.
				idx = (addr + 1) % 4;
				if (idx > 0) {
					is.skip(4 - idx);
					addr += (4 - idx);
				}
				is.skip(4);
				addr += 4;
				low = readU4(is);
				high = readU4(is);
				addr += 8;
				// The jump table holds high - low + 1 offsets of four bytes each; for low 0 and
				// high 3 that is 16 bytes.
				is.skip((high - low + 1) * 4);
				addr += (high - low + 1) * 4;
				break;
			case 171: /* lookupswitch */
				idx = (addr + 1) % 4;
				if (idx > 0) {
					is.skip(4 - idx);
					addr += (4 - idx);
				}
				is.skip(4);
				addr += 4;
				// npairs match-offset pairs of eight bytes each follow the default offset.
				npairs = readU4(is);
				addr += 4;
				is.skip(npairs * 8);
				addr += npairs * 8;
				break;
			// The Fieldref index is read rather than skipped, so addr is advanced by hand for the
			// two bytes readU2 consumed.
			case 179: /* putstatic */
				fieldRefs.add(new Integer(readU2(is)));
				addr += 2;
				psMethod++;
				break;
			case 184: /* invokestatic */
				methodRefs.add(new Integer(readU2(is)));
				addr += 2;
				isMethod++;
				break;
			case 185: /* invokeinterface */
			case 200: /* goto_w */
			case 201: /* jsr_w */
				is.skip(4);
				addr += 4;
				break;
			// Only sets the flag; the modified opcode is read on the next loop pass.
			case 196: /* wide */
				wide = true;
				break;
			case 197: /* multianewarray */
				is.skip(3);
				addr += 3;
				break;
			default:
			}
		}
	}

	/**
	 * Builds the printable lines for the fields in fieldRefs by following each Fieldref to its
	 * Class and NameAndType entries, which give the type and name. Modifiers appear only for
	 * fields of the class being read, and a DEFINED_IN line follows each field of another class.
	 * Final String fields, or arrays of them, set in <clinit> are left out unless verbose mode is
	 * on, and each one left out lowers psClass by one.
	 */
	ArrayList printStatics(TreeSet fieldRefs,boolean isClinit) {
		int classIdx,nameTypeIdx,nameIdx,descIdx;
		String desc,name,className;
		ArrayList statics = new ArrayList();
		StringBuffer fldBuf;
		
		for(Iterator it = fieldRefs.iterator(); it.hasNext();) {
			int i = ((Integer) it.next()).intValue();
			ConstantPoolEntry cpe = (ConstantPoolEntry) constantPool.get(i);
			classIdx = cpe.getIndex1();
			nameTypeIdx = cpe.getIndex2();
			// The Class entry's index1 leads to the Utf8 name. The local className shadows the
			// field of that name, which is reached through this.className.
			int idx = ((ConstantPoolEntry) constantPool.get(classIdx)).getIndex1();
			className = ((ConstantPoolEntry) constantPool.get(idx)).getName().replace('/', '.');
			cpe = (ConstantPoolEntry) constantPool.get(nameTypeIdx);
			nameIdx = cpe.getIndex1();
			descIdx = cpe.getIndex2();
			cpe = (ConstantPoolEntry) constantPool.get(nameIdx);
			// The flags were set from this class's own fields; another class's field has none known.
			int accFlags = className.equals(this.className) ? cpe.getAccessFlags() : 0;
			name = cpe.getName();
			desc = ((ConstantPoolEntry) constantPool.get(descIdx)).getName();
			fldBuf = new StringBuffer(getFieldModifiers(accFlags));
			if (desc.startsWith(OPEN_BRACKET)) {
				int n = desc.lastIndexOf('[')+1;
				String s = getType(desc.substring(n));
				// An array of String also matches here, since s is the element type left after the
				// '[' characters.
				if ((accFlags & ACC_FINAL) != 0 && isClinit && !printVerbose && s.equals(STRING)) {
					psClass--;
					continue;
				}
				// The array form puts the brackets after the name: "[I" for a field named data
				// gives "int data[]".
				fldBuf.append(s).append(SPACE_1).append(name);
				for(int j = 0; j < n; j++)
					fldBuf.append(BRACKETS);
			} else {
				String s = getType(desc);
				if ((accFlags & ACC_FINAL) != 0 && isClinit && !printVerbose && s.equals(STRING)) {
					psClass--;
					continue;
				}
			    fldBuf.append(s).append(SPACE_1).append(name);
			}
			statics.add(fldBuf.toString());
			if (! className.equals(this.className))
				statics.add(getMessage(DEFINED_IN,className));
		}
		return statics;
	}

	/**
	 * Prints one line for each distinct Methodref index, in index order. Each line gives the
	 * return type, name and parameters decoded from the descriptor, as processMethod does, plus a
	 * DEFINED_IN line when the method belongs to another class. No modifiers are printed for
	 * called methods.
	 */
	void printInvokeStatics(TreeSet methodRefs) {
		int classIdx,nameTypeIdx,nameIdx,descIdx;
		String desc,name,className;

		for(Iterator it = methodRefs.iterator(); it.hasNext();) {
			int i = ((Integer) it.next()).intValue();
			ConstantPoolEntry cpe = (ConstantPoolEntry) constantPool.get(i);
			classIdx = cpe.getIndex1();
			nameTypeIdx = cpe.getIndex2();
			// classRefs
			int idx = ((ConstantPoolEntry) constantPool.get(classIdx)).getIndex1();
			className = (((ConstantPoolEntry) constantPool.get(idx)).getName()).replace('/', '.');

			cpe = (ConstantPoolEntry) constantPool.get(nameTypeIdx);
			nameIdx = cpe.getIndex1();
			descIdx = cpe.getIndex2();
			name = ((ConstantPoolEntry) constantPool.get(nameIdx)).getName();
			desc = ((ConstantPoolEntry) constantPool.get(descIdx)).getName();
			String trd = desc.substring(desc.lastIndexOf(CLOSE_BRACE)+1);
			if (trd.startsWith(OPEN_BRACKET)) {
				int n = trd.lastIndexOf('[')+1;
				System.out.print(SPACE_8+getType(trd.substring(n)));
				for(int j = 0; j < n; j++)
					System.out.print(BRACKETS);
			} else
				System.out.print(SPACE_8+getType(trd));
			System.out.print(SPACE_1+name+OPEN_BRACE);
			String parms = desc.substring(1);
			if (! parms.startsWith(CLOSE_BRACE))
				System.out.print(getParms(parms));
			System.out.println(")");
			if (! className.equals(this.className))
			    System.out.println(SPACE_8+getMessage(DEFINED_IN,className));
		}
	}

	/**
	 * Maps the first character of a descriptor to a Java type name and ignores the rest, so
	 * callers can pass everything left of a descriptor. Returns null for any other first
	 * character, including '['.
	 */
	static String getType(String type) {
		if (type.startsWith(TYPE_BYTE))
			return BYTE;
		else if (type.startsWith(TYPE_CHAR))
			return CHAR;
		else if (type.startsWith(TYPE_DOUBLE))
			return DOUBLE;
		else if (type.startsWith(TYPE_FLOAT))
			return FLOAT;
		else if (type.startsWith(TYPE_INT))
			return INT;
		else if (type.startsWith(TYPE_LONG))
				return LONG;
		else if (type.startsWith(TYPE_SHORT))
			return SHORT;
		else if (type.startsWith(TYPE_BOOLEAN))
			return BOOLEAN;
		else if (type.startsWith(TYPE_VOID))
			return VOID;
		else if (type.startsWith(TYPE_CLASS)) {
			// For "Ljava/lang/String;I" the substring is "java/lang/String;", which becomes
			// "java.lang.String" once the slashes are replaced and the ';' is dropped.
			String sb = type.substring(1,type.indexOf(';')+1);
			sb = sb.replace('/', '.');
			return sb.substring(0,sb.length() - 1);
		} else
			return null;
	}

	/**
	 * At most one of public, private and protected is printed, checked in that order. The other
	 * flags follow in a fixed order, each ending with a space so that the type can follow
	 * directly; 0x0019 gives "public static final ".
	 */
	static String getFieldModifiers(int accFlags) {
		StringBuffer sb = new StringBuffer();
		if ((accFlags & ACC_PUBLIC) != 0) {
			sb.append(PUBLIC);
		} else if ((accFlags & ACC_PRIVATE) != 0) {
			sb.append(PRIVATE);
		} else if ((accFlags & ACC_PROTECTED) != 0) {
			sb.append(PROTECTED);
		}
		if ((accFlags & ACC_STATIC) != 0) 
			sb.append(STATIC);
		if ((accFlags & ACC_FINAL) != 0) 
			sb.append(FINAL);
		if ((accFlags & ACC_VOLATILE) != 0) 
			sb.append(VOLATILE);
		if ((accFlags & ACC_TRANSIENT) != 0) 
			sb.append(TRANSIENT);

		return sb.toString();
	}

	/**
	 * Same layout as for fields, with the method flags; 0x0009 gives "public static ".
	 */
	static String getMethodModifiers(int accFlags) {
		StringBuffer sb = new StringBuffer();

		if ((accFlags & ACC_PUBLIC) != 0) {
			sb.append(PUBLIC);
		} else if ((accFlags & ACC_PRIVATE) != 0) {
			sb.append(PRIVATE);
		} else if ((accFlags & ACC_PROTECTED) != 0) {
			sb.append(PROTECTED);
		}
		if ((accFlags & ACC_STATIC) != 0) 
			sb.append(STATIC);
		if ((accFlags & ACC_FINAL) != 0) 
			sb.append(FINAL);
		if ((accFlags & ACC_SYNCHRONIZED) != 0) 
			sb.append(SYNCHRONIZED);
		if ((accFlags & ACC_NATIVE) != 0) 
			sb.append(NATIVE);
		if ((accFlags & ACC_ABSTRACT) != 0)
			sb.append(ABSTRACT);
		if ((accFlags & ACC_STRICT) != 0) 
			sb.append(STRICT);

		return sb.toString();
	}

	/**
	 * Big-endian 16-bit read, so bytes 0x01 0x02 give 258. At end of stream read returns -1, which
	 * yields a wrong value rather than an exception.
	 */
	static int readU2(InputStream is) throws IOException {
		int u2 = (is.read() << 8);
		u2+= is.read();
		return u2;
	}

	/**
	 * Big-endian 32-bit read. A first byte of 0x80 or more gives a negative int, which is how the
	 * magic number comparison succeeds.
	 */
	static int readU4(InputStream is) throws IOException {
		int f = (is.read() << 24);
		int s = (is.read() << 16);
		int t = (is.read() << 8);
		int d = is.read();
		return f + s + t + d;
	}

	/**
	 * Utilities
	 */
	static void copyright() {
		System.out.println(getMessage(TITLE));
		newLine();
		System.out.println(getMessage(COPYRIGHT_MSG));
	}

	/**
	 * USAGE_1 prints flush left and USAGE_2 through USAGE_7 are indented; usagePrinted stops a
	 * second showing.
	 */
	static void usage() {
		if (! usagePrinted) {
			usagePrinted = true;
			newLine();
			System.out.println(getMessage(USAGE+1));
			for(int i = 2; i <= USAGE_LINE_COUNT; i++)
				System.out.println(SPACE_8+getMessage(USAGE+i));
		}
	}

	static void newLine() {
		System.out.println("");
	}

	static String getMessage(String msgID) {
		return bundle.getString(msgID);
	}

	static String getMessage(String msgID, String parm) {
		return getMessage(msgID,parm,null);
	}

	/**
	 * MessageFormat fills {0} and {1} from the two parameters. The one-parameter form passes null
	 * for {1}, which prints as "null" only if the pattern uses it.
	 */
	static String getMessage(String msgID, String parm1, String parm2) {
		String[] parmArray = {parm1,parm2};
		MessageFormat mf = new MessageFormat(bundle.getString(msgID));
		return mf.format(parmArray);
	}

}

/* End of File */

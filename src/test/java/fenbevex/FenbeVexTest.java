/*
 * Tests FenbeVex end to end by writing an input file into a temporary directory, running main on
 * it, and comparing the generated header text and whatever main printed to standard output. Each
 * case goes through run, which uses capture to swap System.out for a buffer. The ascii2Internal
 * case calls the conversion method directly.
 */
package fenbevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FenbeVexTest {
	@TempDir
	Path dir;
	/**
	 * Holds the standard output of the latest run or capture call, so tests check messages right
	 * after calling run.
	 */
	String printed;

	// Runs FenbeVex on the given input and returns the file it wrote, or null when it wrote none
	private String run(String input) throws Exception {
		Path in = dir.resolve("in.txt");
		Path out = dir.resolve("out.h");
		// Tests call run several times with the same paths, so a stale file from an earlier
		// success would otherwise hide a failed conversion.
		Files.deleteIfExists(out);
		Files.writeString(in, input);
		printed = capture(in.toString(), out.toString());
		return Files.exists(out) ? Files.readString(out) : null;
	}

	private String capture(String... args) throws Exception {
		PrintStream old = System.out;
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buf, true));
		try {
			FenbeVex.main(args);
		} finally {
			// Restoring in finally keeps later tests printing to the real console even when main
			// throws.
			System.setOut(old);
		}
		// Normalizing separators lets expected messages use "\n" on every platform.
		return buf.toString().replace(System.lineSeparator(), "\n");
	}

	/**
	 * Each line, including the last, ends with the platform separator, matching the expected file
	 * text.
	 */
	private static String lines(String... l) {
		return String.join(System.lineSeparator(), l) + System.lineSeparator();
	}

	@Test
	public void convertsFile() throws Exception {
		assertEquals(lines("#define T_HELLO_L (2)", "#define T_BYE_L (2)", "/* Values */",
				"char T_HELLO[2] = {40,105,}; //Hi", "char T_BYE[2] = {47,107,}; //Ok"),
				run("# comment\n   # indented\n\nhello;Hi\n  Bye;Ok\n"));
		assertEquals("", printed);
	}

	@Test
	public void centering() throws Exception {
		// T_A_C is (40 - 11) / 2 = 14 with integer division; "Long" is wider than 3, so T_B_C is
		// 0.
		assertEquals(lines("#define T_A_L (11)", "#define T_A_C (14)", "#define T_B_L (4)", "#define T_B_C (0)",
				"#define T_C_L (1)", "/* Values */", "char T_A[11] = {40,101,108,108,111,0,55,111,114,108,100,}; //Hello World",
				"char T_B[4] = {44,111,110,103,}; //Long", "char T_C[1] = {33,}; //A"),
				run("!!CENTER 40\na;Hello World\n!!CENTER 3\nb;Long\n!!CENTER OFF\nc;A\n"));
		assertEquals("Warning: 4 String too long for centering\n", printed);
		for (String bad : new String[] { "41", "x" }) {
			assertEquals(null, run("a;A\n!!CENTER " + bad + "\n"));
			assertEquals("Error: 2: Invalid !!CENTER value\n", printed);
		}
		assertEquals(null, run("!!CENTER\n"));
		assertEquals("Error: 1: Invalid !!CENTER directive\n", printed);
	}

	@Test
	public void encodings() throws Exception {
		String out = run("a;A~A\n!!encoding-atascii\nb;A~A\n!!Encoding-Internal\nc;A\n");
		assertEquals(true, out.contains("char T_A[3] = {33,161,}; //A~A"), out);
		assertEquals(true, out.contains("char T_B[3] = {65,193,}; //A~A"), out);
		assertEquals(true, out.contains("char T_C[1] = {33,}; //A"), out);
	}

	@Test
	public void inverseToggledPerEntry() throws Exception {
		assertEquals(lines("#define T_A_L (3)", "#define T_B_L (1)", "/* Values */",
				"char T_A[5] = {161,162,35,}; //~AB~C", "char T_B[1] = {33,}; //A"),
				run("a;~AB~C\nb;A\n"));
	}

	@Test
	public void escapes() throws Exception {
		String out = run("a;\\A$(C1)\\A(65)~\\I$(1F)\\I(200)\nb;\\X\nc;A\n");
		assertEquals(true, out.contains("#define T_A_L (4)"), out);
		assertEquals(true, out.contains("{161,33,31,200,}"), out);
		assertEquals(true, out.contains("char T_C[1] = {33,}; //A"), out);
		assertEquals("Error: 2: Invalid backslash expression\n", printed);
	}

	@Test
	public void badPairsAndArguments() throws Exception {
		for (String bad : new String[] { "id;", ";value", "a;b;c", "novalue" }) {
			assertEquals(null, run("ok;A\n" + bad + "\n"), bad);
			assertEquals("Error: 2: Invalid pair\n", printed, bad);
		}
		// With one argument main prints usage and writes nothing.
		assertEquals("Usage: FenbeVex {infile} {outfile}\n", capture("only-one"));
		assertFalse(Files.exists(dir.resolve("out.h")));
	}

	@Test
	public void ascii2Internal() {
		assertEquals(33, FenbeVex.ascii2Internal('A', false));
		assertEquals(97, FenbeVex.ascii2Internal('a', false));
		assertEquals(65, FenbeVex.ascii2Internal(1, false));
		// 0xC1 is 128 + 65 and maps like 'A', so the high bit is dropped when inverse is false.
		assertEquals(33, FenbeVex.ascii2Internal(0xC1, false));
		assertEquals(161, FenbeVex.ascii2Internal('A', true));
	}
}

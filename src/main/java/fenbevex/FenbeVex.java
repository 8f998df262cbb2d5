package fenbevex;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Reads a text definition file and writes a C source fragment with one char
 * array per entry, a length define for each entry and, when centering is on,
 * a centering offset define.
 * 
 * Input lines:
 * <ul>
 * <li>Empty lines and lines starting with '#' are ignored.</li>
 * <li>!!CENTER {1..40|OFF} : sets or clears the width used for centering.</li>
 * <li>!!ENCODING-INTERNAL / !!ENCODING-ATASCII : selects how plain characters
 * are encoded.</li>
 * <li>id;value : one text entry.</li>
 * </ul>
 * 
 * Inside a value, '~' toggles inverse video. A backslash starts an escape:
 * \A or \I (ASCII or internal code) followed by $(hex) or (decimal).
 */
public class FenbeVex {
	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.out.println("Usage: FenbeVex {infile} {outfile}");
			return;
		}
		
		FileReader fr = new FileReader(args[0]);
		BufferedReader br = new BufferedReader(fr);
		
		String line;
		int lineCounter = 0;
		ArrayList<String> outLines = new ArrayList<String>();
		ArrayList<String> outDefines = new ArrayList<String>();
		boolean toInverse;
		int charCount;
		// -1 means centering is off and no _C define is written.
		int centerValue = -1;
		int centeringOffset;
		boolean toInternal = true;
		
		while ((line = br.readLine()) != null) {
			// Trimming means indented comments and directives are still recognised, and spaces at
			// the edges of a value are lost.
			line = line.trim();
			lineCounter++;
			
			if (line.startsWith("#") || line.isEmpty()) {
				continue;
			}
			
			if (line.startsWith("!!CENTER")) {
				StringTokenizer tk = new StringTokenizer(line, " ");
				if (tk.countTokens() != 2) {
					System.out.println("Error: " + lineCounter + ": Invalid !!CENTER directive");
					return;
				} else {
					tk.nextToken();
					String sVal = tk.nextToken();
					
					if (sVal.equalsIgnoreCase("OFF")) {
						centerValue = -1;
						continue;
					}
					
					try {
						int cVal = Integer.parseInt(sVal);
						if (cVal < 1 || cVal > 40) {
							throw new NumberFormatException();
						}
						centerValue = cVal;
						continue;
					} catch (NumberFormatException nfe) {
						System.out.println("Error: " + lineCounter + ": Invalid !!CENTER value");
						return;
					}
				}
			}
			
			if (line.equalsIgnoreCase("!!ENCODING-INTERNAL")) {
				toInternal = true;
				continue;
			}
			
			if (line.equalsIgnoreCase("!!ENCODING-ATASCII")) {
				toInternal = false;
				continue;
			}
			
			// StringTokenizer skips empty tokens, so "id;" and ";value" give one token and a value
			// containing ';' gives more than two. All three are rejected.
			StringTokenizer tk = new StringTokenizer(line, ";");
			if (tk.countTokens() != 2) {
				System.out.println("Error: " + lineCounter + ": Invalid pair");
				return;
			}
			
			String id = tk.nextToken();
			String value = tk.nextToken();

			// Identifiers are written in upper case
			id = id.toUpperCase();
			
			// Build the C array declaration
			StringBuilder sb = new StringBuilder();
			sb.append("char ");
			sb.append("T_");
			sb.append(id);
			sb.append('[');
			sb.append(value.length());
			sb.append("] = {");
		
			char[] ca = value.toCharArray();
			// Inverse video is reset for each entry and never carries over to the next line.
			toInverse = false;
			charCount = 0;
			for (int i = 0; i < ca.length; i++) {
				char codeType = 'N';
				if (ca[i] == '~') {
					toInverse = !toInverse;
				} else {
					int code = ca[i];
					
					if (ca[i] == '\\') {
						// escaped char
						try {
							i++;
							if (ca[i] == '\\') {
								code = '\\';
								i++;
							}
							if (ca[i] != 'A' && ca[i] != 'I')
							{
								throw new NumberFormatException();
							}
							codeType = ca[i];
							i++;
							switch (ca[i]) {
							case '$':
								// Hexadecimal
								i++;
								if (ca[i] != '(') {
									throw new NumberFormatException();
								}
								i++;
								StringBuilder hexBuilder = new StringBuilder();
								while (ca[i] != ')') {
									hexBuilder.append(ca[i]);
									i++;
								}
								code = Integer.parseInt(hexBuilder.toString(), 16);
								break;
							case '(':
								// Decimal
								i++;
								StringBuilder decBuilder = new StringBuilder();
								while (ca[i] != ')') {
									decBuilder.append(ca[i]);
									i++;
								}
								code = Integer.parseInt(decBuilder.toString(), 10);
								break;
							default:
								throw new NumberFormatException();
							}
						} catch (Exception e) {
							// Logs the error and goes on with the code parsed so far
							System.out.println("Error: " + lineCounter + ": Invalid backslash expression");
						}
						
					}
					
					int ic = 31;
					switch(codeType) {
					case 'A':
						// Bit 7 of an ASCII escape selects inverse, so \A$(C1) becomes 0x41
						// inverse, 33 + 128 = 161. The '~' state is not used here.
						ic = ascii2Internal(code, (code & 0x80) == 0x80);
						break;
					case 'I':
						ic = code;
						break;
					case 'N':
						if (toInternal) {
							ic = ascii2Internal(code, toInverse);
						} else {
							ic = code + (toInverse ? 128 : 0);
						}
						
						break;
					default:
						break;
					}
					
					sb.append(ic);
					sb.append(",");
					// Counts emitted codes, not source characters, so '~' adds nothing and an
					// escape such as \A(65) counts as one.
					charCount++;
				}
			}
			sb.append("}; //");
			sb.append(value);
			outLines.add(sb.toString());
			
			// Add the length define
			sb = new StringBuilder();
			sb.append("#define ");
			sb.append("T_");
			sb.append(id);
			sb.append("_L ");
			sb.append('(');
			sb.append(charCount);
			sb.append(')');
			outDefines.add(sb.toString());
			
			// And the center define
			if (centerValue != -1)
			{
				centeringOffset = 0;
				if (charCount > centerValue) {
					System.out.println("Warning: " + lineCounter + " String too long for centering");
				} else {
					// Integer division rounds down: width 40 and 11 codes give (40 - 11) / 2 = 14.
					// A string longer than the width keeps offset 0.
					centeringOffset = (centerValue - charCount)/2;
				}
				
				sb = new StringBuilder();
				sb.append("#define ");
				sb.append("T_");
				sb.append(id);
				sb.append("_C ");
				sb.append('(');
				sb.append(centeringOffset);
				sb.append(')');
				outDefines.add(sb.toString());
			}
		}
		
		br.close();
		fr.close();
		
		FileWriter fw = new FileWriter(args[1]);
		BufferedWriter bw = new BufferedWriter(fw);
		
		// All defines come before the arrays in the output.
		for (String defineString : outDefines) {
			bw.write(defineString);
			bw.newLine();
		}
		
		bw.write("/* Values */");
		bw.newLine();
		
		for (String valueString : outLines) {
			bw.write(valueString);
			bw.newLine();
		}
		
		bw.close();
		fw.close();
	}
	
	// Transcode from ASCII to Internal, adding 128 when inverse is asked
	public static int ascii2Internal(int c, boolean inverse) {
		int invers = inverse ? 128 : 0;
		// Bit 7 is dropped, so only the inverse flag decides whether 128 is added.
		c = (c & 0x7f);
		// For example 'A' (65) gives 33, 'a' (97) stays 97, and control code 1 gives 65.
		if (c >= 32 && c <= 95) {
			return (c - 32) + invers;
		} else if (c >= 96 && c <= 127) {
			return c + invers;
		} else if (c >= 0 && c <= 31) {
			return c + 64 + invers;
		} else {
			return 31;
		}
	}
}

/*
 * Formats a duration given in seconds as text, using a pattern of repeated-letter tokens such as
 * DD, HH, mm, ss and SSS. setPattern must run before format. format tokenizes the stored pattern
 * and splits the value into days, hours, minutes, whole seconds and milliseconds. It then folds
 * away units the pattern lacks and renders each token in order. Milliseconds come from the value's
 * decimal text through gets1k and str2s1k, not from the arithmetic remainder.
 */
package oracle.xdo.template.rtf.img.dvt.format;

import java.util.Vector;

import oracle.xdo.common.log.Logger;

public class XDODateTime {

	private String mPattern;

	public void setPattern(String p) {
		mPattern = p;
	}

	/**
	 * Splits mPattern into quoted literals, which keep their quotes, and runs of one supported
	 * character. Reserved or unknown characters produce no token and are only logged, so "hh:mm"
	 * yields [":", "mm"].
	 */
	private Vector<String> tokenize(String pattern) {
		Vector<String> tokens = new Vector<>();
		int n = mPattern.length();
		for (int i = 0; i < n; i++) {
			char c = mPattern.charAt(i);
			int k;
			switch (c) {
			case '\'':
				// quoted literal; a doubled quote stays inside the literal
				for (k = i + 1; k < n; k++) {
					if (mPattern.charAt(k) != c) {
						continue;
					}
					// A quote ends the literal unless another quote follows at once, so k stops
					// one past the closing quote, or at n if there is none.
					if (++k >= n || mPattern.charAt(k) != c) {
						break;
					}
				}
				tokens.add(mPattern.substring(i, k));
				// Using k - 1 makes the loop's i++ land on the first character after the token.
				i = k - 1;
				break;
			case '-':
			case '.':
			case 'D':
			case 'H':
			case 'S':
			case 's':
			case 'm':
			case ':':
			case ',':
			case ' ': {
				for (k = i + 1; k < n; k++) {
					if (mPattern.charAt(k) != c) {
						break;
					}
				}
				tokens.add(mPattern.substring(i, k));
				i = k - 1;
				break;
			}
			case 'w':
			case 'W':
			case 'M':
			case 'd':
			case 'y':
			case 'h':
			case 'k':
			case 'K':
			case 'a':
			case 'z':
			case 'Z':
			case 'G':
			case 'F':
			case 'E': {
				for (k = i + 1; k < n; k++) {
					if (mPattern.charAt(k) != c) {
						Logger.log(this,
								"unsupported reserved char found: "
										+ mPattern.substring(i, k) + " at " + i,
								Logger.ERROR);
						Logger.log(this, "" + mPattern, Logger.ERROR);
						break;
					}
				}
				// The run adds no token, and the error is logged only if a different character
				// follows it.
				i = k - 1;
				break;
			}
			default: {
				Logger.log(this, "Unknown char " + mPattern.charAt(i)
						+ " at " + i, Logger.ERROR);
				Logger.log(this, "" + mPattern, Logger.ERROR);
			}
			}
		}
		return tokens;
	}

	public String format(double second) {
		if (Logger.isDebugMode())
			Logger.log(this, "[format] parsing pattern: " + mPattern,
					Logger.STATEMENT);
		Vector<String> tokens = tokenize(mPattern);
		if (Logger.isDebugMode())
			Logger.log(this, "[format]tokenized pattern: " + tokens,
					Logger.STATEMENT);

		if (Logger.isDebugMode())
			Logger.log(this, "[format] formating " + second + " second",
					Logger.STATEMENT);

		double s = second;
		double oneMin = 60;
		double oneHr = 60 * oneMin;
		double oneDay = 24 * oneHr;

		// Truncating division peels off units largest first. For example, 3725.5 gives days 0, hr
		// 1, min 2, sec 5, and its text "3725.5" then gives s1k 500 below.
		long days = (long) (s / oneDay);
		s -= ((double) (days)) * oneDay;
		long hr = (long) (s / oneHr);
		s -= ((double) (hr)) * oneHr;
		long min = (long) (s / oneMin);
		s -= ((double) (min)) * oneMin;
		long sec = (long) (s / 1);
		s -= ((double) (sec)) * 1;

		long s1k = gets1k("" + second);

		if (Logger.isDebugMode())
			Logger.log(this,
					"[format] intermediate value calculation: days = " + days
							+ ", hr = " + hr + ", min = " + min + ", sec = " + sec
							+ ", s1k = " + s1k, Logger.STATEMENT);

		// bit mask of the units present in the pattern
		int sigfig = 0x0;
		for (int i = 0; i < tokens.size(); i++) {
			String t = tokens.get(i);
			if (t.startsWith("S"))
				sigfig |= 0x01;
			else if (t.startsWith("s"))
				sigfig |= (0x01 << 4);
			else if (t.startsWith("m"))
				sigfig |= (0x01 << 8);
			else if (t.startsWith("H"))
				sigfig |= (0x01 << 12);
			else if (t.startsWith("h"))
				sigfig |= (0x01 << 12);
			else if (t.startsWith("D"))
				sigfig |= (0x01 << 16);
		}

		// fold larger units that are absent from the pattern into the next smaller one
		if (sigfig < 0x10000) {
			hr += 24 * days;
			days = 0;
		}
		// Each test holds only when no unit at or above that level is in the pattern, so the
		// largest unit present absorbs the larger ones. For example, "mm:ss" (0x110) with 3725.5
		// prints "62:05".
		if (sigfig < 0x1000) {
			min += 60 * hr;
			hr = 0;
		}
		if (sigfig < 0x100) {
			sec += 60 * min;
			min = 0;
		}
		if (sigfig < 0x010) {
			s1k += 1000 * sec;
			sec = 0;
		}

		String res = "";
		for (int i = 0; i < tokens.size(); i++) {
			String t = tokens.get(i);
			// With S alone, the total milliseconds are padded. Otherwise S is a fraction: the
			// three millisecond digits plus "000", cut to the token length, so s1k 5 under "SS"
			// gives "00".
			if (t.startsWith("S"))
				res += (sigfig < 0x010) ? prependStr("000", s1k, t.length())
						: (prependStr("000", s1k, 3) + "000").substring(0, t.length());
			else if (t.startsWith("s"))
				res += prependStr("00", sec, t.length());
			else if (t.startsWith("m"))
				res += prependStr("00", min, t.length());
			else if (t.startsWith("H"))
				res += prependStr("00", hr, t.length());
			else if (t.startsWith("D"))
				res += prependStr("000", days, t.length());
			else if (t.startsWith("'")) {
				// Emits only the text between the opening quote and the next quote.
				int k = t.indexOf('\'', 1);
				res += t.substring(1, k);
			} else
				res += t;
		}
		if (Logger.isDebugMode())
			Logger.log(this, "[format] final display result: " + res,
					Logger.STATEMENT);
		return res;
	}

	/**
	 * Finds the dot and any exponent in the value's decimal text. A text with no dot counts as
	 * having one just before the exponent or end, and any parse failure is logged and gives 0.
	 */
	private long gets1k(String second) {
		long s1k = 0;

		try {
			String str = second;
			int exp = 0;
			int dot = str.indexOf(".");
			int e = Math.max(str.indexOf('E'), str.indexOf('e'));

			if (e < 0) {
				e = str.length();
				exp = 0;
			} else {
				String expStr = str.substring(e + 1, str.length());
				exp = Integer.parseInt(expStr);
			}

			if (dot < 0) {
				dot = e;
			}

			if (e < dot) {
				throw new Exception("weird number found (e <= dot): " + second);
			}
			s1k = str2s1k(str, dot, e, exp);
		} catch (Exception ex) {
			Logger.log(this, ex, Logger.ERROR);
			s1k = 0;
		}
		return s1k;
	}

	/**
	 * Reads three digits starting just past the point shifted exp places, skipping the dot itself.
	 * Positions before the string or at or past endPos count as zeros, and a positive exp moves
	 * one extra place to step over the dot. For example, "1.2345678E4" starts at 6 and gives 678,
	 * while "6.123456E-2" starts at -1 and gives 61.
	 */
	private long str2s1k(String str, int dotPos, int endPos, int exp) {
		long s1k = 0;
		int counter = 0;
		endPos = Math.min(endPos, str.length());

		if (exp > 0)
			exp++;
		for (int strIdx = dotPos + exp; counter < 3; strIdx++) {
			if (strIdx < 0) {
				counter++;
			} else if (strIdx >= endPos) {
				counter++;
				s1k *= 10;
				s1k += 0;
			} else if (strIdx == dotPos) {
				continue;
			} else {
				counter++;
				s1k *= 10;
				s1k += ((long) str.charAt(strIdx) - '0');
			}
		}
		return s1k;
	}

	/**
	 * Left-pads value with pad and keeps the last length characters, but returns a longer value
	 * whole: ("00", 5, 2) gives "05" and ("00", 123, 2) gives "123".
	 */
	private String prependStr(String pad, long value, int length) {
		String res = "" + value;
		if (res.length() > length) {
			return res;
		}
		pad = pad + value;
		return pad.substring(pad.length() - length, pad.length());
	}

	public static void main(String args[]) {
		new XDODateTime().test();
	}

	public void onetest(String num) {
		System.out.println("gets1k(\"" + num + "\")=" + gets1k(num));
	}

	public void test() {
		onetest(".123456E-2");
		onetest("6.123456E-2");
		onetest("76.123456E-2");
		onetest("876.123456E-2");
		onetest("9876.123456E-2");

		onetest(".123456E-1");
		onetest("6.123456E-3");
		onetest("76.123456E-3");
		onetest("876.123456E-3");
		onetest("9876.123456E-3");

		onetest("1.2345678E9");
		onetest("1.2345678E8");
		onetest("1.2345678E7");
		onetest("1.2345678E6");
		onetest("1.2345678E5");
		onetest("1.2345678E4");

		onetest("1E-0");
		onetest("1E-1");
		onetest("1E-2");
		onetest("1E-3");
		onetest("1E-4");

		onetest("1.123");

	}
}

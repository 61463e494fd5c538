/*
 * Breaks a formula string into tokens, one per nextToken call, and records each token's kind for
 * getType to report afterwards. Operators, spaces, commas and a lone '(' come back as
 * one-character keywords. A word ending in '(' or '!' becomes a function or sheet token that keeps
 * that character, quoted text is read whole, and other words count as cell references when
 * isCellRef accepts them. "SUM(A1:B2)" yields "SUM(", "A1", ":", "B2", ")", then null.
 */
package oracle.xdo.excel.user.ximpl;

public class FormulaTokenizer {

	private String mFormula;
	private int mPos;
	/**
	 * Index of the last character; it is -1 for an empty formula, so the first nextToken call
	 * returns null.
	 */
	private int mEnd;

	public static final int TYPE_END = -1;
	public static final int TYPE_UNKNOWN = 0;
	public static final int TYPE_KEYWORD = 1;
	public static final int TYPE_FUNCTION = 2;
	public static final int TYPE_STRING = 3;
	public static final int TYPE_CELLREF = 4;
	public static final int TYPE_SHEET = 5;

	private int mType = TYPE_UNKNOWN;

	public FormulaTokenizer(String formula) {
		mFormula = formula;
		mPos = 0;
		mEnd = mFormula.length() - 1;
	}

	public int getType() {
		return mType;
	}

	public String nextToken() {
		if (mPos > mEnd) {
			mType = TYPE_END;
			return null;
		}
		StringBuffer token = new StringBuffer();
		while (mPos <= mEnd) {
			int c = mFormula.charAt(mPos);
			switch (c) {
			case '+':
			case '-':
			case ' ':
			case ':':
			case '^':
			case '&':
			case '/':
			case '*':
			case ')':
			case '<':
			case '>':
			case '%':
			case ',':
			case '=':
				// A delimiter ends a pending word without being consumed, so the next call returns
				// it on its own.
				if (token.length() == 0) {
					mPos++;
					mType = TYPE_KEYWORD;
					return "" + (char)c;
				} else {
					String tok = token.toString();
					if (isCellRef(tok)) {
						mType = TYPE_CELLREF;
					} else {
						mType = TYPE_UNKNOWN;
					}
					return tok;
				}
			case '!':
				if (token.length()==0) {
					mPos++;
					mType = TYPE_KEYWORD;
					return "!";
				} else {
					// For "Sheet1!A1" this returns "Sheet1!" as TYPE_SHEET, and A1 comes on the
					// next call.
					token.append((char)c);
					mPos++;
					mType = TYPE_SHEET;
					return token.toString();
				}
			// A quote right after a word closes the word first; the string is read on the next
			// call.
			case '\"':
				if (token.length() == 0) {
					mType = TYPE_STRING;
					return readString();
				} else {
					String tok = token.toString();
					if (isCellRef(tok)) {
						mType = TYPE_CELLREF;
					} else {
						mType = TYPE_UNKNOWN;
					}
					return tok;
				}
			case '(':
				if (token.length() == 0) {
					mPos++;
					mType = TYPE_KEYWORD;
					return "(";
				} else {
					token.append((char)c);
					mPos++;
					mType = TYPE_FUNCTION;
					return token.toString();					
				}
			default:
				token.append((char)c);
				mPos++;
			}
		}
		String tok = token.toString();
		if (isCellRef(tok)) {
			mType = TYPE_CELLREF;
		} else {
			mType = TYPE_UNKNOWN;
		}
		return token.toString();
	}

	/**
	 * Called with mPos on the opening quote; returns the literal with both quotes, or up to the
	 * end if it is never closed.
	 */
	private String readString() {
		StringBuffer token = new StringBuffer();
		token.append('\"');
		mPos++;
		while (mPos <= mEnd) {
			int c = charAt(mPos);
			switch(c) {
			case '\"':
				// A doubled quote stays doubled in the token; charAt gives -1 past the end, so a
				// closing quote as the last character still ends the string.
				int next = charAt(mPos+1);
				if (next == '\"') {
					token.append('\"');
					token.append('\"');
					mPos+=2;
				} else {
					token.append('\"');
					mPos++;
					return token.toString();
				}
				break;
			case -1:
				return token.toString();
			default:
				token.append((char)c);
				mPos++;
			}
		}
		return token.toString();
	}
	
	private int charAt(int pos) {
		if (pos > mEnd) {
			return -1;
		}
		return mFormula.charAt(pos);
	}
	
	/**
	 * Check if given token is formatted as cell reference
	 */
	public static boolean isCellRef(String s) {
		if (s == null || s.length() < 2) {
			return false;
		}
		if (isNumber(s.charAt(0))) {
			return false;
		}
		
		// Skips an optional leading '$', then allows at most three uppercase letters before the
		// row, which may itself start with '$'.
		int start_col = 0;
		int start_row = 0;
		char c = s.charAt(0);
		if (c == '$') {
			start_col++;
		}
		for(int i=start_col; i<s.length(); i++) {
			c = s.charAt(i);
			if (isUpperAlpha(c)) {
				int len = i-start_col + 1;
				if (len > 3) {
					return false;
				}
			} else {
				if (c == '$') {
					start_row = i+1;
					break;
				} else if (isNumber(c)) {
					start_row = i;
					break;
				} else {
					return false;
				}
			}
		}
		
		// The row must be an integer with no leading zero: "$AB$12" passes, while "A01", "a1" and
		// "AB" fail.
		String num = s.substring(start_row);
		if (num.length() == 0 || num.charAt(0) == '0') {
			return false;
		}
		try {
			Integer.parseInt(num);
		} catch (NumberFormatException e) {
			return false;
		}
		return true;
	}


	/**
	 * Returns true if given char is upper alphabet 
	 */
	private static boolean isUpperAlpha(char c) {
		if (c>='A' && c<='Z') {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns true if given char is a digit
	 */
	private static boolean isNumber(char c) {
		if (c>='0' && c<='9') {
			return true;
		} 
		return false;
	}
	
	

	
	
}

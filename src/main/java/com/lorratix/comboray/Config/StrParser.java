/*
 * Reads text lines supplied by a StrParserInputListener into a fixed 4096-char buffer and
 * tokenizes them. getTokenSE returns the next name inside brackets, and getInt returns the next
 * integer ended by a comma or a space. Both skip whatever follows ';' on a line. mPos and mLen
 * mark the cursor in the current line, and fetch_line refills the buffer when a line is used up.
 * At end of input mEof is set, which callers must check.
 */
package com.lorratix.comboray.Config;

public class StrParser {
	private StrParserInputListener mInput;
	private char[] mChar = new char[4096];
	private int mPos = 0;
	private int mLen = 0;
	boolean mEof = false;

	void setInputListener(StrParserInputListener input) {
		mInput = input;
	}
	
	/**
	 * Loops past zero-length lines, so blank lines never reach the tokenizers. A negative result
	 * empties the buffer and sets mEof, which ends the callers' while loops.
	 */
	private int fetch_line() {
		int rlen;
		for (;;) {
			rlen = mInput.OnFetchLine(mChar);
			if (rlen >= 0) {
				if (rlen > 0) break;
				continue;
			}
			mPos = mLen = 0;
			mEof = true;
			return -1;
		}
		mPos = 0;
		mLen = rlen;
		return rlen;
	}

	private String trim(int start, int end) {
		int i;
		for (i = start ; i <= end ; i++) {
			if (mChar[i] != ' ') {
				start = i;
				break;
			}
		}
		for (i = end ; i >= start ; i--) {
			if (mChar[i] != ' ') {
				end = i;
				break;
			}
		}
		// Both bounds are inclusive, so an empty range like "[]" arrives with start one past end
		// and yields "".
		if (start > end) return "";
		return new String(mChar, start, end - start + 1);
	}

	// Get the string enclosed by [ and ].
	String getTokenSE() {
		int i, t_st, t_end;
		int flag;
		final char[] chr="[]".toCharArray();
		t_st = t_end = 0;
		while(mPos < mLen || fetch_line() >= 0) {
			i = mPos;
			flag = 0;
			while (i < mLen) {
				if (mChar[i] == ';') {	// Ignore anything after ';'
					i = mLen;
					break;
				}
				if (flag == 0) {
					if (mChar[i] == chr[0]) {
						t_st = i;
						flag = 1;
					}
				} else if (flag == 1) {
					if (mChar[i] == chr[1]) {
						t_end = i;
						flag = 2;
					}
				}
				if (flag == 2) {
					mPos = i + 1;
					return trim(t_st + 1, t_end - 1);
				}
				i++;
			}
			mPos = i;
		}
		return "";
	}

	// Get integer
	public int getInt() {
		int ps, i;

		while(mPos < mLen || fetch_line() >= 0) {
			ps = i = mPos;
			while (i < mLen) {
				if (mChar[i] == ' ') {
					if (i != 0 && (mChar[i - 1] != ' ' && mChar[i - 1] != ',' )) {
						mPos = i + 1;
						return Integer.valueOf(trim(ps, i - 1));
					}
				} else if (mChar[i] == ',') {
					mPos = i + 1;
					return Integer.valueOf(trim(ps, i - 1));
				} else if (mChar[i] == ';') {	// Ignore anything after ';'
					i = mLen;
					break;
				}

				i++;
			}
			mPos = i;
		}
		return 0;
	}
}

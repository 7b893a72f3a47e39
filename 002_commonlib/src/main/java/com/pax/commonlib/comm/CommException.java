/*
 * A checked exception carrying an integer link-failure code, whose message repeats the code:
 * -131073 gives "comm error -131073".
 */
package com.pax.commonlib.comm;

/**
 * A link failure; the code is one ExceptionCodeParser turns into text.
 */
public class CommException extends Exception {
	private static final long serialVersionUID = 1L;
	private final int exceptionCode;

	public CommException(int exceptionCode) {
		super("comm error " + exceptionCode);
		this.exceptionCode = exceptionCode;
	}

	public int getExceptionCode() {
		return exceptionCode;
	}
}

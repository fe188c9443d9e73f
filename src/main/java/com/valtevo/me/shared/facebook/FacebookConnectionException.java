package com.valtevo.me.shared.facebook;

/**
 * An exception for various problems when trying to connect to facebook.
 */
public class FacebookConnectionException extends Exception {

	/**
	 * Automatic version field
	 */
	private static final long serialVersionUID = 1L;

	// failure type constants
	/**
	 * Flag to indicate a temporary failure.
	 */
	public static final byte TEMPORARILY_FAILED = 1;

	/**
	 * Flag to indicate the client is not allowed / should not connect to facebook
	 */
	public static final byte NOT_AUTHORIZED = 2;

	/**
	 * Flag to indicate the target is not reachable any more
	 */
	public static final byte PERMANENTLY_FAILED = 4;

	/**
	 * Flag to indicate the client is temporarily too far away
	 */
	public static final byte TOO_FAR_AWAY = 8;

	/**
	 * One of the FacebookConnectionException failure type constants
	 */
	private byte type = TEMPORARILY_FAILED;

	/**
	 * @param denyCause one of the FacebookConnectionException failure type constants
	 */
	public FacebookConnectionException(final byte denyCause) {
		// Any byte is stored as given, with no check against the constants, and both constructors
		// overwrite the field default.
		this.type = denyCause;
	}

	/**
	 * @param denyCause one of the FacebookConnectionException failure type constants
	 * @param message a message percived harmless to show to the client
	 */
	public FacebookConnectionException(final byte denyCause, final String message) {
		super(message);
		// The message goes to Throwable, so getMessage() returns it; the one-argument constructor
		// leaves it null.
		type = denyCause;
	}

	/**
	 * @return denyCause one of the FacebookConnectionException failure type constants
	 */
	public byte getType() {
		return type;
	}

	/**
	 * @see java.lang.Throwable#toString()
	 */
	@Override
	public String toString() {
		// Without a message this ends in "message:null".
		return "FacebookConnectionException, type:" + type
			+ ", message:" + getMessage();
	}

}

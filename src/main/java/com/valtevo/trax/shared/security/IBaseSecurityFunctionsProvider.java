package com.valtevo.trax.shared.security;

public interface IBaseSecurityFunctionsProvider {
	/**
	 * calculate a SHA1
	 */
	public byte[] sha1Hash(byte[] what);

	/**
	 * make a signature based on sha1(username|password|nonce)
	 */
	public byte[] makeSignature(String userName, String plainPwd, String nonce);

	/**
	 * make a signature based on sha1(username|password|nonce)
	 */
	public byte[] makeSignature(String userName, String plainPwd, byte[] nonce);

	/**
	 * make a signature based on sha1(username|sha1(credentials)|password|nonce) in case of credentials-aware
	 * setup (individual users).
	 */
	public byte[] makeSignatureFromUserCredentials(String username, String credentials, String password, byte[] nonce);

	
	/**
	 * check if a signature created by the clients equals the one calced by the
	 * server as per sha1(username|password|nonce).
	 */
	public boolean test4Authenticity(String username, String password,
			String nonce, String hash2Test);

	/**
	 * check if a signature created by the clients equals the one calced by the
	 * server as per sha1(username|password|nonce).
	 */
	public boolean test4Authenticity(String userName, String plainPwd,
			byte[] nonce, String hash2Test);

	/**
	 * check if a signature created by the clients equals the one calced by the
	 * server as per sha1(username|password|nonce).
	 */
	public boolean test4Authenticity(String userName, String plainPwd,
			byte[] nonce, byte[] hash2Test);

	/**
	 * transform a hexable byte array (nonce) to a human readable string.
	 */
	public String byteArrToHexStr(byte[] nonce);

	/**
	 * transform a human readable string (such as 000a0f80ff) into its byte
	 * representations.
	 */
	public byte[] hexStrToByteArr(String nonce);

	/**
	 * compare the contents of two byte arrays and indicate if they are
	 * exactly the same.
	 */
	public boolean byteArrEquals(byte arrOne[], byte arrTwo[]);
}

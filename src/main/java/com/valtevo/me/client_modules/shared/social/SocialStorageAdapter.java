/*
 * Static helpers that keep social login data in an IStorageHandler under fixed keys. Strings are
 * stored as raw bytes, and the last login type as a single byte. The spam comment IDs are written
 * as a count followed by short-length strings. Check-in info uses its own writeToStorage and
 * loadFromStorage methods. Every method does nothing, or returns null or 0, when the handler is
 * null. Login data uses the high-importance hint, spam IDs the low one and check-in info the
 * medium one.
 */
package com.valtevo.me.client_modules.shared.social;

import com.valtevo.me.client_modules.shared.CoreLog;
import com.valtevo.trax.client.IStorageHandler;
import com.valtevo.trax.shared.io.Util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class SocialStorageAdapter {

	/**
	 * Only the user id, user name and token keys are public; the other keys are used only through
	 * this class.
	 */
	public static final String STORAGE_KEY_USER_ID = "fb.user_id";
	public static final String STORAGE_KEY_USER_NAME = "fb.user_name";
	public static final String STORAGE_KEY_ACCESS_TOKEN = "fb.token";
	private static final String STORAGE_KEY_USER_PIC = "fb.user_pic";
	
	private static final String STORAGE_KEY_VALTEVO_NICK = "valtevo.nick";
	
	
	
	private static final String STORAGE_KEY_LASTLOGIN = "last.logintype";

	private static final String STORAGE_KEY_SPAM = "spam.comments";

	private static final String STORAGE_KEY_CHECKINS_ATTENDS = "checkins.attends";

	public static String loadFbAccessToken(IStorageHandler storageHandler) {
		return loadString(storageHandler,STORAGE_KEY_ACCESS_TOKEN);
	}
	public static void storeFbAccessToken(IStorageHandler storageHandler, String accessToken) {
		storeString(storageHandler, accessToken,STORAGE_KEY_ACCESS_TOKEN);
	}

	public static String loadFbUserID(IStorageHandler storageHandler) {
		return loadString(storageHandler, STORAGE_KEY_USER_ID);
	}
	public static void storeFbUserID(IStorageHandler storageHandler, String userID) {
		storeString(storageHandler, userID,STORAGE_KEY_USER_ID);
	}


	public static void storeFbUserName(IStorageHandler storageHandler, String userName) {
		storeString(storageHandler, userName,STORAGE_KEY_USER_NAME);
	}
	
	public static String loadFbUserName(IStorageHandler storageHandler) {
		return loadString(storageHandler, STORAGE_KEY_USER_NAME);
	}
	
	
	public static String loadFbUserPic(IStorageHandler storageHandler) {
		return loadString(storageHandler, STORAGE_KEY_USER_PIC);
	}
	public static void storeFbUserPic(IStorageHandler storageHandler, String userPic) {
		storeString(storageHandler, userPic,STORAGE_KEY_USER_PIC);
	}

	
	public static String loadValtevoNickName(IStorageHandler storageHandler) {
		return loadString(storageHandler, STORAGE_KEY_VALTEVO_NICK);
	}
	public static void storeValtevoNickName(IStorageHandler storageHandler, String nuNickName) {
		storeString(storageHandler, nuNickName,STORAGE_KEY_VALTEVO_NICK);
	}
	
	public static void storeLastLoginType(IStorageHandler storageHandler, byte loginType) {
		if(storageHandler!=null)
			storageHandler.store(STORAGE_KEY_LASTLOGIN, new byte[] {loginType}, IStorageHandler.STORAGE_HINT_HIGH_IMPORTANCE);
	}
	
	/**
	 * A missing or empty record loads as 0, which matches the default lastLogin in SocialStatus.
	 */
	public static byte loadLastLoginType(IStorageHandler storageHandler) {
		byte b=0;
		if(storageHandler!=null) {
			byte[] read = storageHandler.read(STORAGE_KEY_LASTLOGIN, IStorageHandler.STORAGE_HINT_HIGH_IMPORTANCE);
			if(read!=null && read.length>=1)
				b=read[0];
		}
		return b;
	}
	
	
	
	
	
	
	/* general string load/store */
	private static String loadString(IStorageHandler storageHandler, String key) {
		String str = null;
		if(storageHandler!=null) {
			// Both directions use the platform default charset, through new String(byte[]) here
			// and getBytes() in storeString, so a value reads back the same only under the same
			// charset.
			byte[] read = storageHandler.read(key, IStorageHandler.STORAGE_HINT_HIGH_IMPORTANCE);
			// A missing or empty value loads as null.
			if(read!=null && read.length>=1)
				str = new String(read);
		}
		return str;
	}
	private static void storeString(IStorageHandler storageHandler, String toStore, String key) {
		if(storageHandler!=null) {
			// Null and empty strings both store null, so storing "" and loading it again gives
			// null, not "".
			if(toStore==null || toStore.length()<1)
				storageHandler.store(key, null, IStorageHandler.STORAGE_HINT_HIGH_IMPORTANCE);
			else
				storageHandler.store(key, toStore.getBytes(), IStorageHandler.STORAGE_HINT_HIGH_IMPORTANCE);
		}
	}

	
	public static void loadSpamList(IStorageHandler storageHandler,
			Hashtable spamComments) {
		if(storageHandler!=null) {
			// read IDs
			byte[] rawBytes = storageHandler.read(STORAGE_KEY_SPAM, IStorageHandler.STORAGE_HINT_LOW_IMPORTANCE);
			// Layout: a 4-byte count from Util.writeInt, then that many strings from
			// writeShortLenString. Data shorter than 2 bytes is treated as no list.
			if(rawBytes!=null && rawBytes.length>=2) {
				ByteArrayInputStream bIn = new ByteArrayInputStream(rawBytes);
				DataInputStream dIn = new DataInputStream(bIn);
				
				try {
					int count = Util.readInt(dIn);
					for (int i = 0; i < count; i++) {
						String currentID = Util.readShortLenString(dIn);
						// The Hashtable is used as a set, with each ID as both key and value.
						// Loaded IDs are merged into whatever the caller's table already holds;
						// nothing is cleared first.
						spamComments.put(currentID, currentID);
					}
				} catch (IOException e) {
					if(CoreLog.canLogW()) {
						CoreLog.w("[SocialStorageAdapter] Loading of spam comments failed: "+e);
						e.printStackTrace();
					}
				}
			}
		}	
	}

	
	public static void storeSpamCommentList(IStorageHandler storageHandler,
			Hashtable spamComments) {
		if(storageHandler!=null) {
			Enumeration keys = spamComments.keys();
			
			try {
				// The initial capacity is a guess of 4 bytes for the count plus 8 per ID, for
				// example 84 bytes for 10 IDs; the stream grows past that if it needs to.
				ByteArrayOutputStream bOut = new ByteArrayOutputStream(4+spamComments.size()*8);
				DataOutputStream dOut = new DataOutputStream(bOut);
				
				// The count is written from size() before the keys are enumerated, so the table
				// must not change during this method or the count and the entries would disagree.
				Util.writeInt(dOut, spamComments.size());
				
				while(keys.hasMoreElements())
					Util.writeShortLenString(dOut, (String) keys.nextElement());
				dOut.flush();
				
				storageHandler.store(STORAGE_KEY_SPAM, bOut.toByteArray(), IStorageHandler.STORAGE_HINT_LOW_IMPORTANCE);
			} catch (IOException e) {
				if(CoreLog.canLogW()) {
					CoreLog.w("[SocialStorageAdapter] Storing of spam comments failed: "+e);
					e.printStackTrace();
				}
			}
		}
	}


	public static void storeCheckinAttendInfo(IStorageHandler storageHandler, CheckinAttendInfo latestCheckinAttendInfo) {
		if(storageHandler!=null) {
			// A null info clears the key through the two-argument store, without an importance
			// hint.
			if(latestCheckinAttendInfo==null)
				storageHandler.store(STORAGE_KEY_CHECKINS_ATTENDS, null);
			else {
				try {
					ByteArrayOutputStream bOut = new ByteArrayOutputStream();
					DataOutputStream dOut = new DataOutputStream(bOut);
					latestCheckinAttendInfo.writeToStorage(dOut);
					
					dOut.flush();
					// The bytes are stored only after writeToStorage and flush succeed; on an
					// IOException the store call is skipped.
					storageHandler.store(STORAGE_KEY_CHECKINS_ATTENDS, bOut.toByteArray(), IStorageHandler.STORAGE_HINT_MEDIUM_IMPORTANCE);
				} catch (IOException e) {
					if(CoreLog.canLogE()) CoreLog.e("[SocialStorageAdapter] IOException when writing checkinInfo: "+e);
					e.printStackTrace();
				}
			
			}
		}
	}
	public static CheckinAttendInfo loadCheckinAttendInfo(IStorageHandler storageHandler) {
		CheckinAttendInfo loadedCheckinAttendInfo = null;
		if(storageHandler!=null) {
			byte[] read = storageHandler.read(STORAGE_KEY_CHECKINS_ATTENDS, IStorageHandler.STORAGE_HINT_MEDIUM_IMPORTANCE);
			if(read!=null && read.length>=1) {
				ByteArrayInputStream byteIn = new ByteArrayInputStream(read);
				DataInputStream dIn = new DataInputStream(byteIn);

				// The instance is created before loading, so an IOException partway through
				// returns a partly filled object instead of null.
				loadedCheckinAttendInfo = new CheckinAttendInfo();
				try {
					loadedCheckinAttendInfo.loadFromStorage(dIn);
				} catch (IOException e) {
					if(CoreLog.canLogE()) CoreLog.e("[SocialStorageAdapter] IOException when loading checkinInfo: "+e);
					e.printStackTrace();
				}
			}
		}
		// Null means there was no handler or no stored bytes under the key.
		return loadedCheckinAttendInfo;
	}
	

	
	
}

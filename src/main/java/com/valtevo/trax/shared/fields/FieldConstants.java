/*
 * Holds the numeric type codes and the key numbers for the item, meta and dashboard key spaces.
 * Three byte tables (types, metaTypes, dashboardTypes), indexed by key, record the type code each
 * key expects. The lazily created singleton sizes these tables from the MAX_* bounds and then
 * fills them, and the lookup methods read from them. Static helpers classify single fields by key
 * and type, and copy or collect the latitude/longitude fields between item field arrays.
 */
package com.valtevo.trax.shared.fields;

import com.valtevo.trax.shared.threadpool.ReusableObjects;

public class FieldConstants
    implements FieldConstantProvider {

  /**
   * Field type codes, as stored in types, metaTypes and dashboardTypes
   */
  public static final byte FIELD_TYPE_STRING = 0;
  public static final byte FIELD_TYPE_INT = 1;
  public static final byte FIELD_TYPE_DOUBLE = 2;
  public static final byte FIELD_TYPE_DATE = 3;
  public static final byte FIELD_TYPE_BYTES = 4;
  public static final byte FIELD_TYPE_BYTE = 5;
  public static final byte FIELD_TYPE_SHORT = 6;
  public static final byte FIELD_TYPE_LONG = 7;
  public static final byte FIELD_TYPE_FLOAT = 8;
  public static final byte FIELD_TYPE_BOOLEAN = 9;
  public static final byte FIELD_TYPE_NULL = 10;
  public static final byte FIELD_TYPE_SHORTS = 11;
  public static final byte FIELD_TYPE_LINKED = 12;
  public static final byte FIELD_TYPE_PARENT = 13;
  public static final byte FIELD_TYPE_PARENT_TRAILER = 14;
  public static final byte FIELD_TYPE_STREAM_TRAILER = 15;

  public static final short FIELD_KEY_LATITUDE = 0;
  /**
   * Item keys count up from 0: LATITUDE 0, LONGITUDE 1, CHANGED 2, DELETED 3, PROXIMITY 4,
   * ORIGINAL 5, then RESERVED_3..RESERVED_6 as 6..9.
   */
  public static final short FIELD_KEY_LONGITUDE = FIELD_KEY_LATITUDE+1;
  public static final short FIELD_KEY_CHANGED = FIELD_KEY_LONGITUDE+1;
  public static final short FIELD_KEY_DELETED = FIELD_KEY_CHANGED+1;
  public static final short FIELD_KEY_PROXIMITY_DISTANCE_THAT_TRIGGERED_ITEM = FIELD_KEY_DELETED+1;
  public static final short FIELD_KEY_ORIGINAL_ITEM_WITH_CONTENT_CONTENT = FIELD_KEY_PROXIMITY_DISTANCE_THAT_TRIGGERED_ITEM+1;

  public static final short FIELD_KEY_RESERVED_3 = FIELD_KEY_ORIGINAL_ITEM_WITH_CONTENT_CONTENT+1;
  public static final short FIELD_KEY_RESERVED_4 = FIELD_KEY_RESERVED_3+1;
  public static final short FIELD_KEY_RESERVED_5 = FIELD_KEY_RESERVED_4+1;
  public static final short FIELD_KEY_RESERVED_6 = FIELD_KEY_RESERVED_5+1;

  public static final short MAX_RESERVED_KEY_IN_ANY_FIELD_LIST = 1024;

  public static final short SYMBOL_FIELD_KEY_END_OF_LIST = -1;

  public static final String dateFormat = "yyyyMMdd_HH:mm:ss.SSSZ";

  /**
   * Works out to 3, which is META_FIELD_KEY_DELETED, the highest meta key.
   */
  public static final short MAX_META_FIELD_KEY_BASE = FIELD_KEY_CHANGED+1;
  public static final short MAX_DASHBOARD_FIELD_KEY_BASE = 6;

  /**
   * Works out to 3 + 6 = 9, the highest item key RESERVED_6, so types gets 10 slots.
   */
  public static final short MAX_FIELD_KEY_BASE = MAX_META_FIELD_KEY_BASE + MAX_DASHBOARD_FIELD_KEY_BASE;

  /**
   * Channel global property keys, typed by metaTypes.
   */
  public static final short META_FIELD_KEY_GEOGRAPHICAL_SCOPE = FIELD_KEY_LONGITUDE;
  /**
   * Meta keys start at 1: GEOGRAPHICAL_SCOPE 1, DELETE_..._TRANS_ID 2, DELETED 3, and meta index 0
   * is never assigned.
   */
  public static final short META_FIELD_KEY_DELETE_CHANNEL_ITEMS_LAST_UPDATED_BEFORE_TRANS_ID = META_FIELD_KEY_GEOGRAPHICAL_SCOPE+1;
  public static final short META_FIELD_KEY_DELETED = META_FIELD_KEY_DELETE_CHANNEL_ITEMS_LAST_UPDATED_BEFORE_TRANS_ID+1;

  public static final short DAHSBOARD_FIELD_KEY_PERMISSIONS = 1;
  public static final short DAHSBOARD_FIELD_KEY_PERSONAL_SERVICES = DAHSBOARD_FIELD_KEY_PERMISSIONS + 1;
  /**
   * Dashboard keys are 1, 2, 4, 5 and 6, with 3 skipped.
   */
  public static final short DAHSBOARD_FIELD_KEY_BUDDY_FINDER_BUDDIES = 4;
  public static final short DAHSBOARD_FIELD_KEY_BUDDY_FINDER_NOTIFICATION = DAHSBOARD_FIELD_KEY_BUDDY_FINDER_BUDDIES + 1;

  public static final short DAHSBOARD_FIELD_KEY_NONCE = DAHSBOARD_FIELD_KEY_BUDDY_FINDER_NOTIFICATION + 1;

  private static FieldConstants instance;

  /**
   * Entries that initFields does not assign keep the array default 0, which is the code of
   * FIELD_TYPE_STRING.
   */
  protected byte[] types;
  protected byte[] metaTypes;
  protected byte[] dashboardTypes;

  public static FieldConstants getInstance() {
    // The first call builds the instance with bounds 9, 3 and 6, giving tables of 10, 4 and 7
    // slots.
    if (instance == null) {
      instance =
          new FieldConstants(
              MAX_FIELD_KEY_BASE,
              MAX_META_FIELD_KEY_BASE,
              MAX_DASHBOARD_FIELD_KEY_BASE
          );
    }
    return instance;
  }

  public byte getType(short key) {
    try {
      // A key outside 0..9 is rethrown with the index and table size in the message, and the
      // original trace is dropped.
      return types[key];
    } catch (ArrayIndexOutOfBoundsException e) {
      final String msg = "Access to CHANNEL_TYPES index "+key+"; CHANNEL_TYPES size is "+types.length;
      throw new ArrayIndexOutOfBoundsException(msg);
    }
  }

  public byte getMetaType(short key) {
    try {
      return metaTypes[key];
    } catch (ArrayIndexOutOfBoundsException e) {
      final String msg = "Access to META_CHANNEL_TYPES index "+key+"; META_CHANNEL_TYPES size is "+metaTypes.length;
      throw new ArrayIndexOutOfBoundsException(msg);
    }
  }

  public byte getDashboardType(short key) {
    // Unlike getType and getMetaType, an out-of-range key here throws the plain
    // ArrayIndexOutOfBoundsException unchanged.
    return dashboardTypes[key];
  }

  // true if the key has the given type in any of types, metaTypes or dashboardTypes
  public boolean doesKeyFitToType(short key, byte type) {
    boolean result;
    result = false;

    // Each table is checked only when the key is within its length, in the order types, metaTypes,
    // dashboardTypes. For key 3 and BOOLEAN, types[3] is INT, so the check moves on and
    // metaTypes[3] matches. For key 5 and BYTE, metaTypes is too short, so it is skipped, and
    // dashboardTypes[5] matches.
    if (key <= types.length-1) {
      if (types[key] == type)
        result = true;
      else
        result = false;
    }
    if (!result && key <= metaTypes.length-1) {
      if (metaTypes[key] == type)
        result = true;
      else
        result = false;
    }
    if (!result && key <= dashboardTypes.length-1) {
      if (dashboardTypes[key] == type)
        result = true;
      else
        result = false;
    }

    return result;
  }

  /**
   * Leaves all three tables null, so a subclass using this constructor must set them before any
   * lookup.
   */
  protected FieldConstants() {
    super();
  }

  protected FieldConstants(int maxFieldKeyBase, int maxMetaFieldKeyBase, int maxDashboardFieldKeyBase) {
    // initArrays must run first because initFields writes into the arrays it creates.
    initArrays(maxFieldKeyBase, maxMetaFieldKeyBase, maxDashboardFieldKeyBase);
    initFields();
  }

  protected void initArrays(int maxFieldKeyBase, int maxMetaFieldKeyBase, int maxDashboardFieldKeyBase) {
    // The +1 makes the bound itself a valid index, since the bounds are the highest keys and not
    // counts.
    types = new byte[maxFieldKeyBase+1];
    metaTypes = new byte[maxMetaFieldKeyBase+1];
    dashboardTypes = new byte[maxDashboardFieldKeyBase+1];
  }

  protected void initFields() {
    // Item keys 4 and 5 are not assigned here, so they read as 0, the STRING code.
    types[FIELD_KEY_LATITUDE] = FIELD_TYPE_DOUBLE;
    types[FIELD_KEY_LONGITUDE] = FIELD_TYPE_DOUBLE;
    types[FIELD_KEY_CHANGED] = FIELD_TYPE_BYTE;
    types[FIELD_KEY_DELETED] = FIELD_TYPE_INT;

    types[FIELD_KEY_RESERVED_3] = FIELD_TYPE_NULL;
    types[FIELD_KEY_RESERVED_4] = FIELD_TYPE_NULL;
    types[FIELD_KEY_RESERVED_5] = FIELD_TYPE_NULL;
    types[FIELD_KEY_RESERVED_6] = FIELD_TYPE_NULL;

    metaTypes[META_FIELD_KEY_GEOGRAPHICAL_SCOPE] = FIELD_TYPE_BYTE;
    metaTypes[META_FIELD_KEY_DELETED] = FIELD_TYPE_BOOLEAN;
    metaTypes[META_FIELD_KEY_DELETE_CHANNEL_ITEMS_LAST_UPDATED_BEFORE_TRANS_ID] = FIELD_TYPE_INT;

    // Dashboard key 6 (NONCE) and slots 0 and 3 are not assigned here, so they read as 0.
    dashboardTypes[DAHSBOARD_FIELD_KEY_PERMISSIONS] = FIELD_TYPE_STRING;
    dashboardTypes[DAHSBOARD_FIELD_KEY_PERSONAL_SERVICES] = FIELD_TYPE_BYTES;
    dashboardTypes[DAHSBOARD_FIELD_KEY_BUDDY_FINDER_BUDDIES] = FIELD_TYPE_LINKED;
    dashboardTypes[DAHSBOARD_FIELD_KEY_BUDDY_FINDER_NOTIFICATION] = FIELD_TYPE_BYTE;
  }

  /**
   * Determines whether a field has a nulled delete property,
   * @param f
   * 	the field
   * @return
   * 	true, if <code>f</code> has a nulled delete property
   */
  public static final boolean isNulledDeletedField(Field f) {
    return isDeletedField(f) && isNulledField(f);
  }

  /**
   * Determines whether a field has a true delete property,
   * @param f
   * 	the field
   * @return
   * 	true, if <code>f</code> has a true delete property
   */
  public static final boolean isTrueDeletedField(Field f) {
    return isDeletedField(f) && !isNulledField(f);
  }

  public static final boolean isNulledField(Field f) {
    return f.getFieldType() == FieldConstants.FIELD_TYPE_NULL;
  }

  public static final boolean isDeletedField(Field f) {
    return f.getKey() == FieldConstants.FIELD_KEY_DELETED;
  }

  public static boolean isImmutableChannelItemField(short channelItemKey) {
    // Only keys 0 and 1 (latitude and longitude) pass; a negative key such as -1 would also pass.
    return channelItemKey < FIELD_KEY_CHANGED;
  }

  /**
   * Rewrites trgFields in place. Each latitude or longitude entry is swapped for the field object
   * src holds under that key, and entries whose key src lacks are kept. The src field objects are
   * shared, not cloned.
   */
  public static void replaceImmutableChannelItemFieldsOfSourceInTarget(FieldList src, Field[] trgFields) {
    final int fl = trgFields.length;
    for (int fi = 0; fi < fl; fi++) {
      final short fieldId = trgFields[fi].getKey();
      if (isImmutableChannelItemField(fieldId)) {
        final Field existingField = src.findField(fieldId);
        if (existingField != null) {
          trgFields[fi] = existingField;
        }
      }
    }
  }

  public static Field[] findImmutableChannelItemFields(Field[] srcFields) {
    final int fl = srcFields.length;
    Field[] res;
    {
      // The first pass counts matches, so the second pass can fill an array of exactly that size,
      // in source order.
      int count;
      count = 0;
      for (int fi = 0; fi < fl; fi++) {
        if (isImmutableChannelItemField(srcFields[fi].getKey()))
          count++;
      }
      if (count == 0)
        res = ReusableObjects.fieldArrayDummy;
      else {
        res = new Field[count];
        int pos;
        pos = 0;
        for (int fi = 0; fi < fl; fi++) {
          final Field sf;
          sf = srcFields[fi];
          if (isImmutableChannelItemField(sf.getKey()))
            res[pos++] = sf;
        }
      }
    }
    return res;
  }

  /**
   * Determines whether a FieldList contains a nulled deleted field
   * @param fl
   * 	the FieldList
   * @return
   * 	the field if <code>fl</code> has a nulled delete field, null otherwise
   */
  public static Field containsNulledDeletedField(FieldList fl) {
    Field nulledDelField;
    nulledDelField = containsDeletedField(fl);
    // Keeps the deleted field only when its type is NULL; otherwise it returns null, as it does
    // when there is no deleted field.
    if (nulledDelField != null && !isNulledField(nulledDelField))
      nulledDelField = null;
    return nulledDelField;
  }

  /**
   * Determines whether a FieldList contains a true deleted field
   * @param fl
   * 	the FieldList
   * @return 
   * 	the field if <code>fl</code> has a true delete field, null otherwise
   */
  public static Field containsTrueDeletedField(FieldList fl) {
    Field trueDelField;
    trueDelField = containsDeletedField(fl);
    // The reverse of containsNulledDeletedField: the deleted field is kept only when its type is
    // not NULL.
    if (trueDelField != null && isNulledField(trueDelField))
      trueDelField = null;
    return trueDelField;
  }

  public static Field containsDeletedField(FieldList fl) {
    return fl.findField(FIELD_KEY_DELETED);
  }

  /**
   * Prints every slot, including unassigned ones that show 0, to standard output.
   */
  public void echoTypes() {
    for (int i = 0; i < types.length; i++) {
      System.out.println("types["+i+"] = "+types[i]);
    }
  }

  public void echoMetaTypes() {
    for (int i = 0; i < metaTypes.length; i++) {
      System.out.println("metaTypes["+i+"] = "+metaTypes[i]);
    }
  }
}

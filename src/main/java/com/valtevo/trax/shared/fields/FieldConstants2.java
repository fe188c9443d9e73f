/*
 * Defines a closed set of named field keys, each carrying a type code. The constants link
 * themselves into a doubly linked list in declaration order as the class initializes. Each
 * constant gets a sequential ord, first() and last() give the list ends, and prev()/next() walk
 * the list. size() reports how many constants were created. The private constructor means only the
 * constants declared here exist.
 */
package com.valtevo.trax.shared.fields;

public final class FieldConstants2 {

public static final byte	FIELD_TYPE_STRING	= 0;
public static final byte	FIELD_TYPE_INT	= 1;
public static final byte	FIELD_TYPE_DOUBLE	= 2;
public static final byte	FIELD_TYPE_DATE	= 3;
public static final byte	FIELD_TYPE_BYTES	= 4;
public static final byte	FIELD_TYPE_BYTE	= 5;
public static final byte	FIELD_TYPE_SHORT	= 6;
public static final byte	FIELD_TYPE_LONG	= 7;
public static final byte	FIELD_TYPE_FLOAT	= 8;
public static final byte	FIELD_TYPE_BOOLEAN	= 9;
public static final byte	FIELD_TYPE_NULL	= 10;

	// must be initialised before the constants below, which register themselves here
	protected static int upperBound = 0;
	protected static FieldConstants2	first = null;
	protected static FieldConstants2	last = null;

	/**
	 * In declaration order these get ord 0, 1 and 2, so size() returns 3. These ords are separate
	 * from FieldConstants' keys, where DELETED is 3.
	 */
	public static final FieldConstants2	FIELD_KEY_LATITUDE			= new FieldConstants2("Latitude", FIELD_TYPE_DOUBLE);
	public static final FieldConstants2	FIELD_KEY_LONGITUDE			= new FieldConstants2("Longitude", FIELD_TYPE_DOUBLE);
	public static final FieldConstants2	FIELD_KEY_DELETED	        = new FieldConstants2("Deleted", FIELD_TYPE_BOOLEAN);

	public static FieldConstants2	first()						{ return first; }
	public static FieldConstants2	last()						{ return last; }
  public static int size() { return upperBound; }
	/**
	 * prev() is null on the first constant and next() is null on the last.
	 */
	public FieldConstants2		prev()	{ return prev; }
	public FieldConstants2		next()	{ return next; }
	
  public final int ord;
  public String toString() { return id; }

	// --- --- --- // --- --- ---
  
  // appends this constant to the linked list of all constants
  private FieldConstants2(String anID, byte aType) {
    id = anID;
    type = aType;
    // ord takes the count before it is incremented, so ords run 0, 1, 2 with no gaps.
    ord = upperBound++;
    if (first == null) first = this;
    // The first constant gets no prev. Each later one links back to the previous tail before it
    // becomes the new tail.
    if (last != null) {
      prev = last;
      last.next = this;
    }
    last = this;
  }
  
  // --- --- --- // --- --- ---

	protected String  					id;
	protected byte              type;
	protected FieldConstants2				prev;
	protected FieldConstants2	  			next;
}

/*
 * Hands out numbers for BunchOfIds keys in two separate tables, one giving String ids and one
 * giving Integer ids, each paired with a reverse table. Both draw from one counter and one in-use
 * set, so a string id and an int id never carry the same number while both are held. The lookup
 * methods create an id on a miss, the NoCreate and contains methods never create one, and the
 * remove methods release the number.
 */
package com.valtevo.trax.shared.ids;

import java.util.Enumeration;
import java.util.Hashtable;

public class IDMapper {
    private Hashtable stringIdByIds = new Hashtable();
    private Hashtable idsByStringId = new Hashtable();
    private Hashtable intIdByIds = new Hashtable();
    private Hashtable idsByIntId = new Hashtable();
    private int curId;
    private Hashtable idsInUse = new Hashtable();

    /**
     * Steps the counter past any number still marked in use, then marks the chosen one; curId only
     * moves forward.
     */
    private Integer nextId() {
        Integer inte;
        do {
            inte = new Integer(this.curId++);
        } while(this.idsInUse.containsKey(inte));

        this.idsInUse.put(inte, inte);
        return inte;
    }

    private String createString(BunchOfIds pair) {
        // For example lookupString(A) then lookupInt(B) gives "0" then 1, and lookupInt(A)
        // afterwards gives 2, distinct from A's string id.
        String id = "" + this.nextId().intValue();
        this.stringIdByIds.put(pair, id);
        this.idsByStringId.put(id, pair);
        return id;
    }

    private Integer createInt(BunchOfIds pair) {
        Integer id = this.nextId();
        this.intIdByIds.put(pair, id);
        this.idsByIntId.put(id, pair);
        return id;
    }

    public boolean containsString(BunchOfIds pair) {
        return this.stringIdByIds.containsKey(pair);
    }

    public boolean containsInt(BunchOfIds pair) {
        return this.intIdByIds.containsKey(pair);
    }

    public String removeString(BunchOfIds pair) {
        String id = (String)this.stringIdByIds.remove(pair);
        // pair must have a string id, otherwise id is null and parseInt throws
        // NumberFormatException.
        this.idsInUse.remove(new Integer(Integer.parseInt(id)));
        this.idsByStringId.remove(id);
        return id;
    }

    public Integer removeInt(BunchOfIds pair) {
        Integer id = (Integer)this.intIdByIds.remove(pair);
        // pair must have an int id here too, since Hashtable throws NullPointerException on a null
        // key.
        this.idsInUse.remove(id);
        this.idsByIntId.remove(id);
        return id;
    }

    public Enumeration getAllStringBunchOfIds() {
        return this.stringIdByIds.keys();
    }

    public Enumeration getAllStrings() {
        return this.stringIdByIds.elements();
    }

    public String lookupString(BunchOfIds pair) {
        return this.containsString(pair)?(String)this.stringIdByIds.get(pair):this.createString(pair);
    }

    public int countStrings() {
        return this.stringIdByIds.size();
    }

    public int countInts() {
        return this.intIdByIds.size();
    }

    public String lookupStringNoCreate(BunchOfIds pair) {
        return (String)this.stringIdByIds.get(pair);
    }

    public BunchOfIds reverseLookup(String id) {
        return (BunchOfIds)this.idsByStringId.get(id);
    }

    public Integer lookupInt(BunchOfIds pair) {
        return this.containsInt(pair)?(Integer)this.intIdByIds.get(pair):this.createInt(pair);
    }

    public BunchOfIds reverseLookup(Integer id) {
        return (BunchOfIds)this.idsByIntId.get(id);
    }
}

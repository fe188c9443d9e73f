/*
 * Wraps an ordered array of strings as a composite key with element-wise equality and a matching
 * hash, so it can serve as a Hashtable key.
 */
package com.valtevo.trax.shared.ids;

public class BunchOfIds {
    public String[] ids;

    public BunchOfIds(String[] ids) {
        this.ids = ids;
    }

    public boolean equals(Object ox) {
        boolean res = false;
        BunchOfIds o = (BunchOfIds)ox;
        if(this.ids.length == o.ids.length) {
            res = true;

            for(int i = 0; i < this.ids.length; ++i) {
                if(!this.ids[i].equals(o.ids[i])) {
                    res = false;
                    break;
                }
            }
        }

        return res;
    }

    /**
     * Folds with multiplier 31: for {"a","b"} this gives 97*31 + 98 = 3105, and since order
     * matters {"b","a"} hashes differently.
     */
    public int hashCode() {
        int res = this.ids[0].hashCode();

        for(int i = 1; i < this.ids.length; ++i) {
            res *= 31;
            res += this.ids[i].hashCode();
        }

        return res;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(this.ids[0]);

        for(int i = 1; i < this.ids.length; ++i) {
            sb.append(", " + this.ids[i]);
        }

        return sb.toString();
    }
}

/*
 * Merges an update FieldList into an old one, matching fields by equality. An update field of
 * FIELD_TYPE_NULL removes its match, and any other field is added or replaces a differing value.
 * If anything changed, old is refilled in place through setFields, or created when old is null;
 * otherwise old is returned as it was, which may be null.
 */
package com.valtevo.trax.client.content;

import com.valtevo.trax.shared.fields.Field;
import com.valtevo.trax.shared.fields.FieldConstants;
import com.valtevo.trax.shared.fields.FieldList;

import java.util.Enumeration;
import java.util.Hashtable;

public class ClientFieldListMerger
{
  /**
   * Scratch table rebuilt by every call.
   */
  private Hashtable tmpFields = new Hashtable();
  
  /**
   * For old {a=1, b=2} and update {a=1, b of FIELD_TYPE_NULL, c=3}, a is unchanged, b is removed
   * and c is added, giving a and c in Hashtable order.
   */
  public FieldList mergeFields(FieldList old, FieldList update)
  {
    Field[] updateFields = update.getFields();

    indexFields(this.tmpFields, old);

    Field oldF;
    int fieldCount = updateFields.length;
    boolean changed = false;
    for (int fi = 0; fi < fieldCount; fi++)
    {
      Field field = updateFields[fi];
      oldF = (Field) this.tmpFields.get(field);
      // field type 10 removes the field from the merged list
      if (field.getFieldType() == FieldConstants.FIELD_TYPE_NULL)
      {
        if (oldF != null)
        {
          this.tmpFields.remove(field);
          changed = true;
        }
      }
      else
      {
        if (oldF == null || !oldF.valueEquals(field))
        {
          this.tmpFields.put(field, field);
          changed = true;
        }
      }
    }
    
    if (changed)
    {
      int fieldLen = this.tmpFields.size();
      Field[] newFields = new Field[fieldLen];
      int pos = 0;
      Enumeration en = this.tmpFields.elements();
      while (en.hasMoreElements())
        newFields[pos++] = (Field) en.nextElement();

      if (old == null)
        old = new FieldList(newFields);
      else
        old.setFields(newFields);
    }
    
    return old;
  }


  private void indexFields(Hashtable tmpIndexed, FieldList oldList)
  {
    tmpIndexed.clear();
    if (oldList != null)
    {
      Field[] old = oldList.getFields();
      for (int i = 0; i < old.length; i++)
      {
        Field ci = old[i];
        if (!tmpIndexed.containsKey(ci))
          tmpIndexed.put(ci, ci);
      }
    }
  }
}

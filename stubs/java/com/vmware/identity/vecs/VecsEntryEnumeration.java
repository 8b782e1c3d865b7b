/* Stand-in for the node's endpoint certificate store (VECS) client: the entries of a store, one by one. */
package com.vmware.identity.vecs;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

public class VecsEntryEnumeration implements Enumeration<VecsEntry> {
   private final Iterator<VecsEntry> entries;

   VecsEntryEnumeration(List<VecsEntry> entries) {
      this.entries = entries.iterator();
   }

   @Override
   public boolean hasMoreElements() {
      return entries.hasNext();
   }

   @Override
   public VecsEntry nextElement() {
      return entries.next();
   }
}

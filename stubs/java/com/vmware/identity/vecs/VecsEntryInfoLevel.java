/* Stand-in for the node's endpoint certificate store (VECS) client: how much of an entry is read. */
package com.vmware.identity.vecs;

public enum VecsEntryInfoLevel {
   /** The alias, date, type and certificate chain. */
   ENTRY_INFO_LEVEL_2
}

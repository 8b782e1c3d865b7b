/* Stand-in for the node's endpoint certificate store (VECS) client: the kinds of entry. */
package com.vmware.identity.vecs;

public enum VecsEntryType {
   CERT_ENTRY_TYPE_PRIVATE_KEY,
   CERT_ENTRY_TYPE_TRUSTED_CERT
}

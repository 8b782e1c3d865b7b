/* Stand-in for the node's endpoint certificate store (VECS) client: one entry of a store. */
package com.vmware.identity.vecs;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

public class VecsEntry {
   public String alias;
   public Date date;
   public VecsEntryType entryType;
   public X509Certificate[] certificateChain;
   public X509CRL crl;
}

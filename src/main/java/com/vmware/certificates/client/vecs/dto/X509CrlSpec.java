/*
 * Flattens an X509CRL into a data object holding its issuer name, update window, type, version,
 * signature algorithm name, and one X509CrlEntrySpec per revoked certificate. VecsEntryDto builds
 * one for each VECS entry that carries a CRL.
 */
package com.vmware.certificates.client.vecs.dto;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.data;

import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * DataObject is used to represent X509CRL entry
 */
@data
public class X509CrlSpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public String type;
   public int version;
   public String issuer;
   public Date thisUpdate;
   public Date nextUpdate;
   public String algorithm;
   public List<X509CrlEntrySpec> revokedCertificates;

   /**
    * crl must be non-null, since the first statement dereferences it.
    */
   public X509CrlSpec(X509CRL crl) {
      this.issuer = crl.getIssuerX500Principal().getName();
      // nextUpdate is optional in a CRL, so this field may be null.
      this.nextUpdate = crl.getNextUpdate();
      this.thisUpdate = crl.getThisUpdate();
      this.type = crl.getType();
      this.version = crl.getVersion();
      this.algorithm = crl.getSigAlgName();
      // revokedCertificates is never null. getRevokedCertificates returns null for a CRL with no
      // revoked entries, and in that case the list is left empty.
      this.revokedCertificates = new ArrayList<X509CrlEntrySpec>();
      Set<? extends X509CRLEntry> crlEntries = crl.getRevokedCertificates();
      if (crlEntries != null) {
         for (X509CRLEntry x509crlEntry : crlEntries) {
            X509CrlEntrySpec entrySpec = new X509CrlEntrySpec(x509crlEntry);
            this.revokedCertificates.add(entrySpec);
         }
      }
   }   

}

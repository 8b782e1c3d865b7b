/*
 * Copies one revoked-certificate entry of an X509 CRL into public fields: the serial number as a
 * string, the revocation reason and date, and the entry's own certificate issuer if it has one.
 * X509CrlSpec builds one of these for each revoked entry.
 */
package com.vmware.certificates.client.vecs.dto;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vim.binding.vmodl.data;

import java.security.cert.CRLReason;
import java.security.cert.X509CRLEntry;
import java.util.Date;

import javax.security.auth.x500.X500Principal;

/**
 * DataObject is used to represent X509CRLEntry entry
 */
@data
public class X509CrlEntrySpec extends DataObjectImpl {
   private static final long serialVersionUID = 1L;
   public String issuer;
   public String serialNumber;
   public Date revocationDate;
   public CRLReason revocationReason;

   public X509CrlEntrySpec(X509CRLEntry crlEntry) {
      // BigInteger.toString() gives base 10, so serial 255 becomes "255", not "ff".
      this.serialNumber = crlEntry.getSerialNumber().toString();
      // This is null when the entry has no reason code extension.
      this.revocationReason = crlEntry.getRevocationReason();
      this.revocationDate = crlEntry.getRevocationDate();
      X500Principal issuerPrincipal = crlEntry.getCertificateIssuer();
      // The issuer stays null when the entry names no issuer of its own.
      if (issuerPrincipal != null) {
         this.issuer = issuerPrincipal.getName();
      }
   }

}

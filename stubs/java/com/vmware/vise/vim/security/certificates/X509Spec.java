/* Stand-in for the web-client host SDK's certificate view: the fields the client shows. */
package com.vmware.vise.vim.security.certificates;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.apache.commons.codec.digest.DigestUtils;

public class X509Spec {
   public String subject;
   public String issuer;
   public String serialNumber;
   public Date validFrom;
   public Date validTo;
   public String signatureAlgorithm;
   /** SHA-1 of the DER encoding, upper-case hex. */
   public String thumbprint;

   public X509Spec(X509Certificate certificate) {
      this.subject = certificate.getSubjectX500Principal().getName();
      this.issuer = certificate.getIssuerX500Principal().getName();
      this.serialNumber = certificate.getSerialNumber().toString(16);
      this.validFrom = certificate.getNotBefore();
      this.validTo = certificate.getNotAfter();
      this.signatureAlgorithm = certificate.getSigAlgName();
      try {
         this.thumbprint = DigestUtils.sha1Hex(certificate.getEncoded()).toUpperCase();
      } catch (CertificateEncodingException e) {
         throw new IllegalArgumentException(e);
      }
   }
}

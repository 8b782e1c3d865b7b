/* Stand-in for the management server's certificate API: a chain of PEM certificates. */
package com.vmware.vcenter.certificate_management;

import java.util.List;

public class X509CertChain {
   private List<String> certChain;

   public X509CertChain() {
   }

   public X509CertChain(List<String> certChain) {
      this.certChain = certChain;
   }

   public List<String> getCertChain() {
      return certChain;
   }

   public void setCertChain(List<String> certChain) {
      this.certChain = certChain;
   }
}

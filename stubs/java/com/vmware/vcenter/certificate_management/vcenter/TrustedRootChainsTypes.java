/* Stand-in for the management server's certificate API: the trusted root chains structures. */
package com.vmware.vcenter.certificate_management.vcenter;

import com.vmware.vcenter.certificate_management.X509CertChain;

public class TrustedRootChainsTypes {

   public static class Summary {
      private String chain;

      public String getChain() {
         return chain;
      }

      public void setChain(String chain) {
         this.chain = chain;
      }
   }

   public static class Info {
      private X509CertChain certChain;

      public X509CertChain getCertChain() {
         return certChain;
      }

      public void setCertChain(X509CertChain certChain) {
         this.certChain = certChain;
      }
   }

   public static class CreateSpec {
      private X509CertChain certChain;

      public X509CertChain getCertChain() {
         return certChain;
      }

      public void setCertChain(X509CertChain certChain) {
         this.certChain = certChain;
      }
   }
}

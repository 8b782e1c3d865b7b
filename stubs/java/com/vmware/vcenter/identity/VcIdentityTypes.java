/* Stand-in for the management server's certificate API: the identity structures. */
package com.vmware.vcenter.identity;

import com.vmware.vcenter.certificate_management.X509CertChain;

public class VcIdentityTypes {

   public static class UpdateSpec {
      private X509CertChain signingCertChain;

      public X509CertChain getSigningCertChain() {
         return signingCertChain;
      }

      public void setSigningCertChain(X509CertChain signingCertChain) {
         this.signingCertChain = signingCertChain;
      }
   }
}

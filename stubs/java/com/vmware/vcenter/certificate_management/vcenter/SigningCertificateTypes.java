/* Stand-in for the management server's certificate API: the token signing certificate structures. */
package com.vmware.vcenter.certificate_management.vcenter;

import com.vmware.vcenter.certificate_management.X509CertChain;

public class SigningCertificateTypes {

   public static class Info {
      private X509CertChain activeCertChain;

      public X509CertChain getActiveCertChain() {
         return activeCertChain;
      }

      public void setActiveCertChain(X509CertChain activeCertChain) {
         this.activeCertChain = activeCertChain;
      }
   }
}

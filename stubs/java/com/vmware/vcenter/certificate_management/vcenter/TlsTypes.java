/* Stand-in for the management server's certificate API: the machine TLS certificate structures. */
package com.vmware.vcenter.certificate_management.vcenter;

public class TlsTypes {

   public static class Info {
      private String cert;

      public String getCert() {
         return cert;
      }

      public void setCert(String cert) {
         this.cert = cert;
      }
   }

   public static class Spec {
      private String cert;
      private String key;

      public String getCert() {
         return cert;
      }

      public void setCert(String cert) {
         this.cert = cert;
      }

      public String getKey() {
         return key;
      }

      public void setKey(String key) {
         this.key = key;
      }
   }

   /** The subject and key size of a new VMCA-signed certificate, as a CSR spec gives them. */
   public static class ReplaceSpec extends TlsCsrTypes.Spec {
   }
}

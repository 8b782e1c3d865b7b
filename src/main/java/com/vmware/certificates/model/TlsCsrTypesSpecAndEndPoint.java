/*
 * Mutable holder that pairs a TLS CSR spec with the endpoint it is meant for. endPoint starts as
 * an empty string and csrSpec starts as null.
 */
package com.vmware.certificates.model;

import com.vmware.vcenter.certificate_management.vcenter.TlsCsrTypes;

@SuppressWarnings("javadoc")
public class TlsCsrTypesSpecAndEndPoint {
   private TlsCsrTypes.Spec    csrSpec;
   private String              endPoint = "";

   public TlsCsrTypesSpecAndEndPoint() {
   }

   public TlsCsrTypesSpecAndEndPoint(String endpoint, TlsCsrTypes.Spec spec) {
      this.endPoint = endpoint;
      this.csrSpec = spec;
   }

   /**
    * Copy constructor that assigns both references, so the copy and the original share the same
    * TlsCsrTypes.Spec object.
    */
   public TlsCsrTypesSpecAndEndPoint(TlsCsrTypesSpecAndEndPoint tlsCsrTypesSpecAndEndPointSpec) {
      this.endPoint = tlsCsrTypesSpecAndEndPointSpec.endPoint;
      this.csrSpec = tlsCsrTypesSpecAndEndPointSpec.csrSpec;
   }

   public TlsCsrTypes.Spec getCsrSpec() {
      return csrSpec;
   }

   public void setCsrSpec(TlsCsrTypes.Spec genCsrSpec) {
      this.csrSpec = genCsrSpec;
   }

   public String getEndPoint() {
      return endPoint;
   }

   public void setEndPoint(String endPoint) {
      this.endPoint = endPoint;
   }
}

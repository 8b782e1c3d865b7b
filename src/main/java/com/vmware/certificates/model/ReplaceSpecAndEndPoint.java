/*
 * A mutable bean pairing a target end point with a TlsTypes.ReplaceSpec from the certificate
 * management API, so both travel together as one object. Either field is null until its setter
 * runs.
 */
package com.vmware.certificates.model;

import com.vmware.vcenter.certificate_management.vcenter.TlsTypes;

@SuppressWarnings("javadoc")
public class ReplaceSpecAndEndPoint {
   private String endPoint;
   private TlsTypes.ReplaceSpec replaceSpec;

   public String getEndPoint() {
      return endPoint;
   }

   public void setEndPoint(String endPoint) {
      this.endPoint = endPoint;
   }

   public TlsTypes.ReplaceSpec getReplaceSpec() {
      return replaceSpec;
   }

   public void setReplaceSpec(TlsTypes.ReplaceSpec replaceSpec) {
      this.replaceSpec = replaceSpec;
   }
}

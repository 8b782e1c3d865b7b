/*
 * A mutable bean pairing a target end point with a TlsTypes.Spec, which is held in the field named
 * cert. Both fields stay null until set.
 */
package com.vmware.certificates.model;

import com.vmware.vcenter.certificate_management.vcenter.TlsTypes;

@SuppressWarnings("javadoc")
public class TlsTypeSpecAndEndPoint {
   private String endPoint;
   private TlsTypes.Spec cert;

   public String getEndPoint() {
      return endPoint;
   }

   public void setEndPoint(String endPoint) {
      this.endPoint = endPoint;
   }

   public TlsTypes.Spec getCert() {
      return cert;
   }

   public void setCert(TlsTypes.Spec cert) {
      this.cert = cert;
   }
}

/*
 * A mutable bean pairing a target end point with a create spec from the trusted root chains types
 * of the certificate management API, so both travel together as one object. Each field is null
 * until set.
 */
package com.vmware.certificates.model;

import com.vmware.vcenter.certificate_management.vcenter.TrustedRootChainsTypes;

@SuppressWarnings("javadoc")
public class TrustRootChainsTypesAndEndPoint {
   private String endPoint;
   private TrustedRootChainsTypes.CreateSpec createSpec;

   public String getEndPoint() {
      return endPoint;
   }

   public void setEndPoint(String endPoint) {
      this.endPoint = endPoint;
   }

   public TrustedRootChainsTypes.CreateSpec getCreateSpec() {
      return createSpec;
   }

   public void setCreateSpec(TrustedRootChainsTypes.CreateSpec createSpec) {
      this.createSpec = createSpec;
   }
}

/*
 * A mutable bean holding a target end point, the text of a certificate signing request and a
 * duration. Every field starts null until its setter runs, and the boxed Long lets the duration
 * stay unset.
 */
package com.vmware.certificates.model;

@SuppressWarnings("javadoc")
public class CertificateFromCsrSpec {
   private String endPoint;
   private String csr;
   private Long duration;

   public String getEndPoint() {
      return endPoint;
   }

   public void setEndPoint(String endPoint) {
      this.endPoint = endPoint;
   }

   public String getCsr() {
      return csr;
   }

   public void setCsr(String csr) {
      this.csr = csr;
   }

   public Long getDuration() {
      return duration;
   }

   public void setDuration(Long duration) {
      this.duration = duration;
   }
}

/*
 * A mutable bean pairing a target end point with a duration. Both fields start null until set, and
 * the boxed Long lets the duration stay unset.
 */
package com.vmware.certificates.model;

@SuppressWarnings("javadoc")
public class RenewSchema {
   private String endPoint;
   private Long duration;

   public String getEndPoint() {
      return endPoint;
   }

   public void setEndPoint(String endPoint) {
      this.endPoint = endPoint;
   }

   public Long getDuration() {
      return duration;
   }

   public void setDuration(Long duration) {
      this.duration = duration;
   }
}

package com.vmware.certificates.model;

/**
 * The management server whose STS certificate is refreshed, and whether the refresh is forced.
 */
@SuppressWarnings("javadoc")
public class RefreshStsCertificateSpec {
   public String vCenterFqdn;
   /**
    * Boxed, so an absent value stays null rather than false.
    */
   public Boolean forcedRefresh;
}

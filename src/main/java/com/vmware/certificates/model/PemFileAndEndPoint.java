package com.vmware.certificates.model;

/**
 * PEM text holding one or more certificates, and the FQDN of the management server it is meant for.
 */
@SuppressWarnings("javadoc")
public class PemFileAndEndPoint {
   /**
    * Public fields with no accessors; both stay null until assigned.
    */
   public String pemFile;
   public String vCenterFqdn;
}

/* Stand-in for the management server's certificate API: the CSR structures. */
package com.vmware.vcenter.certificate_management.vcenter;

import java.util.List;

public class TlsCsrTypes {

   public static class Spec {
      private Long keySize;
      private String commonName;
      private String organization;
      private String organizationUnit;
      private String locality;
      private String stateOrProvince;
      private String country;
      private String emailAddress;
      private List<String> subjectAltName;

      public Long getKeySize() {
         return keySize;
      }

      public void setKeySize(Long keySize) {
         this.keySize = keySize;
      }

      public String getCommonName() {
         return commonName;
      }

      public void setCommonName(String commonName) {
         this.commonName = commonName;
      }

      public String getOrganization() {
         return organization;
      }

      public void setOrganization(String organization) {
         this.organization = organization;
      }

      public String getOrganizationUnit() {
         return organizationUnit;
      }

      public void setOrganizationUnit(String organizationUnit) {
         this.organizationUnit = organizationUnit;
      }

      public String getLocality() {
         return locality;
      }

      public void setLocality(String locality) {
         this.locality = locality;
      }

      public String getStateOrProvince() {
         return stateOrProvince;
      }

      public void setStateOrProvince(String stateOrProvince) {
         this.stateOrProvince = stateOrProvince;
      }

      public String getCountry() {
         return country;
      }

      public void setCountry(String country) {
         this.country = country;
      }

      public String getEmailAddress() {
         return emailAddress;
      }

      public void setEmailAddress(String emailAddress) {
         this.emailAddress = emailAddress;
      }

      public List<String> getSubjectAltName() {
         return subjectAltName;
      }

      public void setSubjectAltName(List<String> subjectAltName) {
         this.subjectAltName = subjectAltName;
      }
   }

   public static class Info {
      private String csr;

      public String getCsr() {
         return csr;
      }

      public void setCsr(String csr) {
         this.csr = csr;
      }
   }
}

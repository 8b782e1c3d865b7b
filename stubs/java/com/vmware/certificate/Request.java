/* Stand-in for the node's CA (VMCA) client: a certificate request. */
package com.vmware.certificate;

import host.Node;

import java.security.KeyPair;

public class Request {
   private String name;
   private String country;
   private String orgunit;
   private String dnsname;
   private String ipaddress;
   private int keyusage;

   public KeyPair createKeyPair(int keyLength) {
      return Node.keyPair(keyLength);
   }

   public String getName() {
      return name;
   }

   public void setName(String name) {
      this.name = name;
   }

   public String getCountry() {
      return country;
   }

   public void setCountry(String country) {
      this.country = country;
   }

   public String getOrgunit() {
      return orgunit;
   }

   public void setOrgunit(String orgunit) {
      this.orgunit = orgunit;
   }

   public String getDnsname() {
      return dnsname;
   }

   public void setDnsname(String dnsname) {
      this.dnsname = dnsname;
   }

   public String getIpaddress() {
      return ipaddress;
   }

   public void setIpaddress(String ipaddress) {
      this.ipaddress = ipaddress;
   }

   /** Bit n of the value stands for bit n of the X.509 key usage (0: digitalSignature). */
   public int getKeyusage() {
      return keyusage;
   }

   public void setKeyusage(int keyusage) {
      this.keyusage = keyusage;
   }
}

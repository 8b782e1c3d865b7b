/*
 * Stand-in for the node's CA (VMCA) client: checks the user against the node's account and signs
 * with the node's VMCA root under VMAFD_DATA through BouncyCastle.
 */
package com.vmware.certificate;

import host.Node;

import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;

public class VMCAClient {
   private final String upn;
   private final String password;
   private final String server;

   public VMCAClient(String userName, String domainName, String password, String server) {
      this.upn = userName + "@" + domainName;
      this.password = password;
      this.server = server;
   }

   public X509Certificate getCertificate(Request request, KeyPair keyPair, Date notBefore, Date notAfter) {
      if (!Node.isNode(server)) {
         throw new IllegalStateException("Cannot reach VMCA on " + server);
      }
      Node.checkAccount(upn, password);
      X500NameBuilder subject = new X500NameBuilder(BCStyle.INSTANCE);
      if (request.getCountry() != null) {
         subject.addRDN(BCStyle.C, request.getCountry());
      }
      if (request.getOrgunit() != null) {
         subject.addRDN(BCStyle.OU, request.getOrgunit());
      }
      subject.addRDN(BCStyle.CN, request.getName());
      GeneralNames names = null;
      if (request.getDnsname() != null) {
         names = Node.dns(request.getDnsname());
      } else if (request.getIpaddress() != null) {
         names = new GeneralNames(new GeneralName(GeneralName.iPAddress, request.getIpaddress()));
      }
      // X.509 numbers the key usage bits from the top of the first byte, BouncyCastle's masks follow that
      int keyUsage = 0;
      for (int bit = 0; bit < 9; bit++) {
         if ((request.getKeyusage() & (1 << bit)) != 0) {
            keyUsage |= bit < 8 ? 0x80 >> bit : 0x8000;
         }
      }
      return Node.issue(keyPair.getPublic(), subject.build(), names, keyUsage, notBefore, notAfter);
   }
}

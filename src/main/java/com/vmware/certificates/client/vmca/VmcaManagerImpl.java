/*
 * Gets a new certificate from VMCA. It connects with the given credentials, creates a key pair of
 * the requested length through the request, has VMCA issue a certificate for that pair over the
 * given validity dates, and packs the private key with that certificate into a
 * KeyStore.PrivateKeyEntry.
 */
package com.vmware.certificates.client.vmca;

import com.vmware.certificate.Request;
import com.vmware.certificate.VMCAClient;
import com.vmware.certificates.client.vecs.CertificateUtil;

import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class VmcaManagerImpl implements VmcaManager {

   /**
    * Passed to toArray only to fix the array type; a zero-length array makes toArray allocate one
    * of the list's size.
    */
   private static final Certificate[] EMPTY_CERTIFICATE_ARR = new Certificate[0];

   @Override
   public KeyStore.PrivateKeyEntry generateCertificate(
      String username, String password, Request request,
      int keyLength, Date notBeforeDate, Date notAfterDate)
         throws Exception {
      VMCAClient vmca = CertificateUtil.getVMCAClient(username,
         password);
      KeyPair keyPair = request.createKeyPair(keyLength);
      X509Certificate certificate = vmca.getCertificate(request, keyPair,
         notBeforeDate, notAfterDate);

      List<Certificate> certList = new ArrayList<Certificate>();
      // The chain holds only the issued certificate, so the entry's chain has length one.
      certList.add(certificate);

      KeyStore.PrivateKeyEntry privateKeyEntry = new KeyStore.PrivateKeyEntry(keyPair.getPrivate(),
         certList.toArray(EMPTY_CERTIFICATE_ARR));
      return privateKeyEntry;
   }

}

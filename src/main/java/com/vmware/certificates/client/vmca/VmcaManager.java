package com.vmware.certificates.client.vmca;

import com.vmware.certificate.Request;

import java.security.KeyStore;
import java.util.Date;

/**
 * A utility interface that Provides methods to interact with VMCA.
 */
public interface VmcaManager {

   /**
    *
    * @param username The user name used to connect to VMCA
    * @param password The password of that user
    * @param request The certificate request to send to VMCA
    * @param keyLength The length of the key to be generated
    * @param notBeforeDate The start date from which this certificate should be valid
    * @param notAfterDate The end date till which this certificate will be valid
    * @return The private key entry that encapsulates the private key and the certificate chain.
    * @throws Exception
    */
   public KeyStore.PrivateKeyEntry generateCertificate(String username, String password,
      Request request, int keyLength, Date notBeforeDate, Date notAfterDate) throws Exception;

}

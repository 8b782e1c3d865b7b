package com.vmware.certificates.client.vecs;

import com.vmware.certificate.VMCAClient;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.io.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CertificateUtil {
   
   private static final X509Certificate[] EMPTY_X509_CERTIFICATE_ARR = new X509Certificate[0];
   /**
    * Matches a BEGIN line for any upper-case key label, so both "PRIVATE KEY" and "RSA PRIVATE
    * KEY" headers are stripped; only the first occurrence is removed.
    */
   private static final String PEM_PRIVATEKEY_PREFIX = "-----BEGIN[A-Z ]*KEY-----(\n)?";
   /**
    * Trailing newlines after the END line are consumed too, so only the Base64 body reaches the
    * decoder.
    */
   private static final String PEM_PRIVATEKEY_SUFFIX = "(\n)?-----END[A-Z ]*KEY-----(\n)*";
   private static final String X509_TYPE = "X509";
   private static final String MACHINE_CERT_STORE = "MACHINE_SSL_CERT";
   private static final Log _logger = LogFactory.getLog(CertificateUtil.class);
   
   /**
    * Parses a PEM encoded PKCS#8 RSA private key.
    * @param pemPrivateKey
    * @return
    * @throws NoSuchAlgorithmException
    * @throws UnrecoverableKeyException
    */
   public static PrivateKey getPrivateKey(String pemPrivateKey) throws NoSuchAlgorithmException,
         UnrecoverableKeyException {
      // A null input yields a null key rather than an exception, so callers must check the result.
      if (pemPrivateKey == null) {
         return null;
      }
      
      pemPrivateKey = pemPrivateKey.replaceFirst(PEM_PRIVATEKEY_PREFIX , "");
      pemPrivateKey = pemPrivateKey.replaceFirst(PEM_PRIVATEKEY_SUFFIX , "");
      
      byte[] encodedKey;
      try {
         // Commons-codec decoding skips characters outside the Base64 alphabet, so embedded line
         // breaks in the body do not stop decoding.
         encodedKey = Base64.decodeBase64(pemPrivateKey.getBytes());
      } catch (Exception e) {
         UnrecoverableKeyException uke = new UnrecoverableKeyException("Not able to do decode private key");
         uke.initCause(e);
         throw uke;
      }
      
      KeyFactory rsaKeyFactory = KeyFactory.getInstance("RSA");
      try {
         // The bytes must be a PKCS#8 structure; a PKCS#1 key body under an "RSA PRIVATE KEY"
         // header fails here and surfaces as UnrecoverableKeyException.
         PrivateKey privateKey = rsaKeyFactory.generatePrivate(new PKCS8EncodedKeySpec(encodedKey));
         return privateKey;
      } catch (InvalidKeySpecException e) {
         UnrecoverableKeyException uke = new UnrecoverableKeyException("Not able to generate private key from encoded key spec.");
         uke.initCause(e);
         throw uke;
      }
   }
   
   /**
    * Gets certificate chain from DER encoded certs (multiple certs)
    * @param certChain
    * @return
    * @throws CertificateException
    */
   public static X509Certificate[] getCertificateChain(byte[] certChain) throws CertificateException {
      
      // Null in gives null out; an empty array instead reaches the factory.
      if (certChain == null) {
         return null;
      }
      
      InputStream is = null;
      try {
         is = new ByteArrayInputStream( certChain );
         
         CertificateFactory cf = CertificateFactory.getInstance(X509_TYPE);
         Collection<? extends Certificate> certCollection = cf.generateCertificates(is);
         // The collection is copied into a typed array; an input holding no certificates gives a
         // zero-length array.
         return certCollection.toArray(EMPTY_X509_CERTIFICATE_ARR);
      } finally {
         StreamUtil.close(is);
      }
   }
   
   /**
    * This method returns a VMCA client.
    * @param username
    * @param password
    * @return
    */
   public static VMCAClient getVMCAClient(String username, String password) {
      // A name with no "@" or with several "@" characters splits into other than two parts and is
      // rejected.
      String[] usernameAndDomain = username.split("@");
      if(usernameAndDomain.length != 2) {
         _logger.error("Username should be in UPN format");
         throw new IllegalArgumentException("Username should be in UPN format");
      }

      String userName = usernameAndDomain[0];
      String domainName = usernameAndDomain[1];
      // Looking up the domain controller throws a RuntimeException when the local lookup fails, so
      // this method can fail after the name checks pass.
      String vmcaServerName = VecsUtil.getDomainController();
      
      if (_logger.isDebugEnabled()) {
         _logger.debug(String.format("VMCAClient - User name: %s, domain name: %s, server name: %s.",
                                     userName, domainName, vmcaServerName));
      }
      return new VMCAClient(userName, domainName, password, vmcaServerName);
   }
   
   /**
    * This method validates the fetched certificate chain. It checks if the ChainCert or the cert has been expired, and also
    * if the cert is valid for required time period or not. Also in case of MACHINE_SSL_CERT store, it also validates if the server
    * for which the certificate is being queried is same as that given for the certificate or not.
    * @param certificateChain
    * @param server
    * @param store
    * @return
    */
   public static boolean isValidCertificateChain(X509Certificate[] certificateChain, String server, String store) {
      
      // First check if the certificate is for the same server ID for which the request comes.
      if (store.equalsIgnoreCase(MACHINE_CERT_STORE)) {
         
         // When the server is "localhost" it is replaced by the node's PNID, so the comparison
         // below uses the real host name; the result is lower-cased for comparison.
         String serverPnid = VecsUtil.getFqdn(server).trim().toLowerCase();
         List<String> subjectAltNames = new ArrayList<String>();
         try {
            // Only the leaf, the first entry of the chain, is matched against the host; an empty
            // chain makes this index throw.
            subjectAltNames = VecsUtil.getSubjectAlternativeNames(certificateChain[0]);
         } catch (CertificateParsingException e) {
            _logger.error("Error getting SAN from certificate", e);
            return false;
         }
         
         // The common name is compared case-sensitively against the lower-cased PNID, so an
         // upper-case CN only passes if a SAN entry matches.
         if(!getCommonName(certificateChain[0].getSubjectDN().getName()).equals(serverPnid) 
               && !subjectAltNames.contains(serverPnid)) {
            _logger.error("The certificate's common name or SAN is not same as its PNID.");
            return false;
         }
      }
      
      // Check if the certs have expired or not/current date is included in it validity period
      for (X509Certificate cert: certificateChain) {
         String commonName = getCommonName(cert.getSubjectDN().getName());
         Date validFrom = cert.getNotBefore();
         Date validTo = cert.getNotAfter();
         // A certificate whose start date lies after its end date can never be valid and is
         // rejected before the current-date check.
         if (validFrom.after(validTo)) {
            _logger.error("The certificate: " + commonName + " has been expired.");
            return false;
         }
         // Every certificate in the chain, not only the leaf, must cover the current moment; the
         // boundaries themselves count as valid.
         if(validFrom.after(Calendar.getInstance().getTime()) || validTo.before(Calendar.getInstance().getTime())) {
            _logger.error("The certificate: " + commonName + ": [validFrom, validTo] should contain the current date.");
            return false;
         }
      }
      return true;
   }
   
   /**
    * This method returns the value for CN from the given distinguished name
    * @param distinguishedName
    * @return
    */
   private static String getCommonName(String distinguishedName) {
      if (StringUtil.isNullOrEmpty(distinguishedName)) {
         return "";
      }
      // Takes the first CN attribute up to the next comma; a DN without CN gives an empty string,
      // and an escaped comma inside the CN cuts the value short.
      Pattern pattern = Pattern.compile("CN=([^\\,]*)");
      Matcher matcher = pattern.matcher(distinguishedName);
      String commonName = matcher.find() ? matcher.group(1)  : "";
      return commonName;
   }
   
   /**
    * This method converts the certificate to String format in PEM or Base64 encoded format
    * @param certificate
    * @return
    * @throws CertificateEncodingException
    */
   public static String convertToPem(X509Certificate certificate)
         throws CertificateEncodingException {
      
      Base64 encoder = new Base64();
      byte[] derCert = certificate.getEncoded();
      // The result is bare Base64 of the DER bytes with no BEGIN/END lines; callers add those
      // themselves.
      String pemCert = new String(encoder.encode(derCert));
      return pemCert;
   }
   
   /**
    * This method returns the string representation for the first certificate of the chain
    * @param certificateChain
    * @return
    */
   public static String getCertificateText(X509Certificate[] certificateChain) {
      
      String certContent = "";
      
      try {
         // Only the first certificate is converted, and an encoding failure is rethrown unchecked
         // so callers need not declare it.
         certContent = convertToPem(certificateChain[0]);
      } catch (CertificateEncodingException e) {
         _logger.error("Certificate is not of proper format. Error converting X509Certificate to String", e);
         throw new RuntimeException("Certificate is not of proper format. Error converting X509Certificate to String.");
      }
      return certContent;
   }   
}

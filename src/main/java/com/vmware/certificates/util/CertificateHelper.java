package com.vmware.certificates.util;

import com.vmware.certificates.model.StoreEntityAdapter;
import com.vmware.vcenter.certificate_management.vcenter.TlsTypes;
import com.vmware.vise.vim.security.certificates.X509Spec;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns PEM certificates from the management API into store entries for the client.
 */
public class CertificateHelper {

   /**
    * The reluctant *? makes each BEGIN pair with the nearest END, and [\s\S] spans newlines
    * without DOTALL. A greedy match would merge consecutive certificates into one block.
    */
   private static final Pattern PEM_CERTIFICATE =
      Pattern.compile("-----BEGIN CERTIFICATE-----[\\s\\S]*?-----END CERTIFICATE-----");
   private static final String X509_TYPE = "X509";

   /**
    * Splits PEM text into one PEM block per certificate, in file order; text without a
    * certificate gives an empty list.
    */
   public static List<String> parsePemFile(String pemFile) {
      List<String> certificates = new ArrayList<>();
      // A null pemFile throws NullPointerException here. Text outside the markers, including other
      // PEM block types, is dropped.
      Matcher matcher = PEM_CERTIFICATE.matcher(pemFile);
      while (matcher.find()) {
         certificates.add(matcher.group());
      }
      return certificates;
   }

   /**
    * Builds an entry under the given alias and store from every certificate in the PEM strings,
    * in order.
    */
   public static StoreEntityAdapter getCertificateChain(List<String> pemCertificates, String alias, String store) {
      StoreEntityAdapter storeEntityAdapter = new StoreEntityAdapter();
      storeEntityAdapter.alias = alias;
      storeEntityAdapter.store = store;
      storeEntityAdapter.certificateChain = new ArrayList<>();
      // Certificates keep input order. One string holding several certificates adds all of them,
      // so a single string can supply a whole chain.
      for (String pem : pemCertificates) {
         for (Certificate certificate : parseCertificates(pem)) {
            // The cast holds because an X509 CertificateFactory produces X509Certificate
            // instances.
            storeEntityAdapter.certificateChain.add(new X509Spec((X509Certificate) certificate));
         }
      }
      return storeEntityAdapter;
   }

   /**
    * Builds an entry under the given alias and entry type from every certificate in the PEM
    * string.
    */
   public static StoreEntityAdapter chainToVecsEntry(String pemChain, String alias, String type) {
      // The store is left null here; tlsTypesToVecsEntry fills it in afterwards.
      StoreEntityAdapter storeEntityAdapter = getCertificateChain(Collections.singletonList(pemChain), alias, null);
      storeEntityAdapter.type = type;
      return storeEntityAdapter;
   }

   /**
    * Builds an entry under the given alias, store and entry type from the TLS certificate.
    */
   public static StoreEntityAdapter tlsTypesToVecsEntry(TlsTypes.Info info, String alias, String store, String type) {
      StoreEntityAdapter storeEntityAdapter = chainToVecsEntry(info.getCert(), alias, type);
      storeEntityAdapter.store = store;
      return storeEntityAdapter;
   }

   /**
    * Malformed input surfaces as IllegalArgumentException, so callers need not handle the checked
    * CertificateException.
    */
   private static List<? extends Certificate> parseCertificates(String pem) {
      try {
         return new ArrayList<>(CertificateFactory.getInstance(X509_TYPE)
            .generateCertificates(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII))));
      } catch (CertificateException e) {
         throw new IllegalArgumentException("Not a PEM certificate: " + e.getMessage(), e);
      }
   }
}

package com.vmware.certificates.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class CertificateHelperTest {
   private static final String FIRST = "-----BEGIN CERTIFICATE-----\nMIIBfirst\n-----END CERTIFICATE-----";
   private static final String SECOND = "-----BEGIN CERTIFICATE-----\nMIIBsecond\n-----END CERTIFICATE-----";

   @Test
   void parsePemFileSplitsEveryCertificateInOrder() {
      assertEquals(List.of(FIRST, SECOND), CertificateHelper.parsePemFile("Bag Attributes\n" + FIRST + "\nsubject=x\n" + SECOND + "\n"));
   }

   @Test
   void parsePemFileWithoutCertificatesIsEmpty() {
      assertTrue(CertificateHelper.parsePemFile("-----BEGIN PRIVATE KEY-----\nMIIE\n-----END PRIVATE KEY-----\n").isEmpty());
   }
}

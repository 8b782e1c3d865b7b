package com.vmware.certificates.client.vecs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.certificates.PluginTestBase;

import host.Node;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.junit.jupiter.api.Test;

class NodeRulesTest extends PluginTestBase {

   private static X509Certificate[] chain(String... pems) {
      return Node.certificates(String.join("", pems));
   }

   @Test
   void machineChainMustNameThePnidInCommonNameOrSan() {
      String pnid = Node.pnid();
      assertTrue(CertificateUtil.isValidCertificateChain(chain(certificate("CN=" + pnid, null)[0]), "localhost", "MACHINE_SSL_CERT"));
      assertTrue(CertificateUtil.isValidCertificateChain(chain(certificate("CN=web", pnid)[0]), "localhost", "MACHINE_SSL_CERT"));
      assertFalse(CertificateUtil.isValidCertificateChain(chain(certificate("CN=web", "web")[0]), "localhost", "MACHINE_SSL_CERT"));
      assertTrue(CertificateUtil.isValidCertificateChain(chain(certificate("CN=web", "web")[0]), "localhost", "vpxd"));
   }

   @Test
   void everyCertificateOfTheChainMustBeValidNow() {
      long now = System.currentTimeMillis();
      String valid = certificate("CN=valid", null)[0];
      String expired = certificate("CN=expired", null, new Date(now - 30 * DAY), new Date(now - DAY))[0];
      String future = certificate("CN=future", null, new Date(now + DAY), new Date(now + 30 * DAY))[0];
      assertTrue(CertificateUtil.isValidCertificateChain(chain(valid), "localhost", "TRUSTED_ROOTS"));
      assertFalse(CertificateUtil.isValidCertificateChain(chain(valid, expired), "localhost", "TRUSTED_ROOTS"));
      assertFalse(CertificateUtil.isValidCertificateChain(chain(future), "localhost", "TRUSTED_ROOTS"));
   }

   @Test
   void serviceIsFoundByAliasAndHostId() throws Exception {
      String[] replacement = certificate("CN=machine", null);
      File file = File.createTempFile("service", ".crt");
      Files.write(file.toPath(), replacement[0].getBytes());
      String hostId = Node.read("hostid");
      assertFalse(VecsUtil.updateService("another-host", "localhost", "machine", "machine", ADMIN, PASSWORD, file.getPath()));
      assertFalse(VecsUtil.updateService(hostId, "localhost", "machine", "vpx", ADMIN, PASSWORD, file.getPath()));
      assertThrows(IllegalArgumentException.class, () -> VecsUtil.getServicesList(ADMIN, "wrong"));
      assertFalse(VecsUtil.updateService(hostId, "localhost", "machine", "machine", ADMIN, "wrong", file.getPath()));
      assertTrue(VecsUtil.updateService(hostId, "localhost", "machine", "machine", ADMIN, PASSWORD, file.getPath()));
      assertEquals(replacement[0], Node.read("vmdir/services/machine-" + hostId + ".crt") + "\n");
   }
}

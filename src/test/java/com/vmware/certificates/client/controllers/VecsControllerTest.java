/*
 * Exercises the VECS endpoints, which depend on a login held in the HTTP session. postJson and
 * most GETs here pass the shared session, so login must succeed first. Tests change stores through
 * the endpoints, then check the results straight from the node: the store entry through entry, a
 * solution user's service certificate through service, and the lookup service's SSL trust through
 * lookupAnchors. The lookup service and certificate service beans are wired from the context, so
 * tests can read trust anchors and call restore directly.
 */
package com.vmware.certificates.client.controllers;

import static org.hamcrest.Matchers.equalTo;
import static org.hamcrest.Matchers.hasItem;
import static org.hamcrest.Matchers.not;
import static org.hamcrest.Matchers.startsWith;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.vmware.certificates.PluginTestBase;
import com.vmware.certificates.client.vecs.CertificateService;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vise.vim.lookup.LookupService;

import host.Node;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;

class VecsControllerTest extends PluginTestBase {
   /**
    * The message key returned when the session holds no login.
    */
   private static final String UNAVAILABLE = "psc.certificatemanagement.login.session.unavailable";

   @Autowired
   private LookupService lookupService;

   @Autowired
   private CertificateService certificateService;

   private ResultActions postJson(String path, Object body) throws Exception {
      return mvc.perform(post(path).session(session).contentType(MediaType.APPLICATION_JSON).content(json(body)));
   }

   /**
    * Index 0 is the certificate and index 1 the key, matching certificate's result. Both are sent
    * as base64 of their PEM text.
    */
   private ResultActions addPrivateKey(String store, String alias, String[] certificateAndKey) throws Exception {
      return postJson("/vecs/add/privatekey", Map.of("store", store, "alias", alias,
            "certificate", base64(certificateAndKey[0]), "key", base64(certificateAndKey[1])));
   }

   private static String base64(String text) {
      return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.US_ASCII));
   }

   /**
    * The file name combines the store with the node's host id, for example
    * vmdir/services/vpxd-<hostid>.crt.
    */
   private static String service(String store) {
      return Node.read("vmdir/services/" + store + "-" + Node.read("hostid") + ".crt");
   }

   /**
    * The SSL trust of the first endpoint of the first registration that an empty filter returns.
    */
   private String[] lookupAnchors() {
      return lookupService.getServiceRegistrationInfos(new ServiceRegistration.Filter())[0].getServiceEndpoints()[0].getSslTrust();
   }

   /**
    * Anchors are compared as base64 of the DER encoding, with no PEM header lines.
    */
   private static String anchor(X509Certificate certificate) throws Exception {
      return Base64.getEncoder().encodeToString(certificate.getEncoded());
   }

   @Test
   void sessionFollowsLoginAndLogout() throws Exception {
      login();
      mvc.perform(get("/vecs/status").session(session))
            .andExpect(jsonPath("$.username").value(ADMIN)).andExpect(jsonPath("$.server").value(Node.pnid()));
      // Logout answers true once. Status then returns 200 with the unavailable key, and a second
      // logout gets 401 because no login remains.
      mvc.perform(post("/vecs/logout").session(session)).andExpect(status().isOk()).andExpect(content().string("true"));
      mvc.perform(get("/vecs/status").session(session)).andExpect(status().isOk()).andExpect(jsonPath("$.message").value(UNAVAILABLE));
      mvc.perform(post("/vecs/logout").session(session)).andExpect(status().isUnauthorized());
   }

   @Test
   void loginRejectsMissingInputUnknownNodeAndWrongPassword() throws Exception {
      String node = "psc.certificatemanagement.login.invalid.node";
      String credentials = "psc.certificatemanagement.login.invalid.credentials";
      // An empty server, an empty password and a wrong password each give 401. An unknown host
      // gives 200 with the invalid node key, so callers must read the message and not just the
      // status.
      postJson("/vecs/login", Map.of("server", "", "userName", ADMIN, "password", PASSWORD))
            .andExpect(status().isUnauthorized()).andExpect(jsonPath("$.message").value(node));
      postJson("/vecs/login", Map.of("server", "localhost", "userName", ADMIN, "password", ""))
            .andExpect(status().isUnauthorized()).andExpect(jsonPath("$.message").value(credentials));
      postJson("/vecs/login", Map.of("server", "nosuch.example", "userName", ADMIN, "password", PASSWORD))
            .andExpect(status().isOk()).andExpect(jsonPath("$.message").value(node));
      postJson("/vecs/login", Map.of("server", "localhost", "userName", ADMIN, "password", "wrong"))
            .andExpect(status().isUnauthorized()).andExpect(jsonPath("$.message").value(credentials));
      // None of the logins above succeeded, so each session-bound read is refused with 401 and the
      // unavailable key.
      for (String path : new String[] { "/vecs/machinecert", "/vecs/trustedroots", "/vecs/solutionuser/stores", "/vecs/solutionuser/certs" }) {
         mvc.perform(get(path).session(session)).andExpect(status().isUnauthorized()).andExpect(jsonPath("$.message").value(UNAVAILABLE));
      }
   }

   @Test
   void machineCertificate() throws Exception {
      login();
      mvc.perform(get("/vecs/machinecert").session(session))
            .andExpect(jsonPath("$.alias").value("__MACHINE_CERT"))
            .andExpect(jsonPath("$.store").value("MACHINE_SSL_CERT"))
            .andExpect(jsonPath("$.type").value("CERT_ENTRY_TYPE_PRIVATE_KEY"))
            .andExpect(jsonPath("$.certificateChain[0].subject").value(startsWith("CN=" + Node.pnid())));
   }

   @Test
   void trustedRootsHoldTheVmcaRoot() throws Exception {
      login();
      mvc.perform(get("/vecs/trustedroots").session(session))
            .andExpect(jsonPath("$[*].store", hasItem("TRUSTED_ROOTS")))
            .andExpect(jsonPath("$[*].certificateChain[0].subject", hasItem(Node.root().getSubjectX500Principal().getName())));
   }

   @Test
   void solutionUserStoresAreTheStoresWithAService() throws Exception {
      // A store that holds only a certificate must not be listed. The stores come back exactly as
      // machine, vpxd and webclient, each with its certificate under an alias equal to the store
      // name.
      Node.writeEntry("noservice", "noservice", certificate("CN=noservice", null)[0], null);
      login();
      List<String> solutionUsers = List.of("machine", "vpxd", "webclient");
      mvc.perform(get("/vecs/solutionuser/stores").session(session)).andExpect(content().string(json(solutionUsers)));
      mvc.perform(get("/vecs/solutionuser/certs").session(session))
            .andExpect(jsonPath("$[*].store", equalTo(solutionUsers))).andExpect(jsonPath("$[*].alias", equalTo(solutionUsers)));
   }

   @Test
   void addPrivateKeyToSolutionUserUpdatesItsService() throws Exception {
      String[] replacement = certificate("CN=vpxd", Node.pnid());
      login();
      addPrivateKey("vpxd", "vpxd", replacement).andExpect(content().string("true"));
      X509Certificate added = Node.certificates(replacement[0])[0];
      // A replaced solution user certificate must land in three places: the store entry, the
      // service's certificate, and a backup file named bkp plus the store, under BACKUP_STORE_H5C.
      assertEquals(added, entry("vpxd", "vpxd")[0]);
      assertEquals(added, Node.certificates(service("vpxd"))[0]);
      assertTrue(Node.file("vecs/BACKUP_STORE_H5C/bkpvpxd.crt").isFile());
   }

   @Test
   void addPrivateKeyToMachineUpdatesLookupAnchors() throws Exception {
      String[] replacement = certificate("CN=" + Node.pnid(), null);
      login();
      addPrivateKey("MACHINE_SSL_CERT", "__MACHINE_CERT", replacement).andExpect(content().string("true"));
      X509Certificate added = Node.certificates(replacement[0])[0];
      assertEquals(added, entry("MACHINE_SSL_CERT", "__MACHINE_CERT")[0]);
      // For the machine entry, the lookup service's SSL trust must become exactly one anchor,
      // which is the new certificate.
      assertArrayEquals(new String[] { anchor(added) }, lookupAnchors());
   }

   @Test
   void addPrivateKeyRejectsExpiredAndForeignCertificates() throws Exception {
      login();
      X509Certificate before = entry("MACHINE_SSL_CERT", "__MACHINE_CERT")[0];
      // Three inputs are each answered false: a name that does not match the node, a validity that
      // ended a day ago, and key text that is not a key. Afterwards the machine entry must be
      // unchanged.
      addPrivateKey("MACHINE_SSL_CERT", "__MACHINE_CERT", certificate("CN=other.example", "other.example"))
            .andExpect(content().string("false"));
      addPrivateKey("MACHINE_SSL_CERT", "__MACHINE_CERT", certificate("CN=" + Node.pnid(), null,
            new Date(System.currentTimeMillis() - 30 * DAY), new Date(System.currentTimeMillis() - DAY)))
            .andExpect(content().string("false"));
      addPrivateKey("MACHINE_SSL_CERT", "__MACHINE_CERT", new String[] { certificate("CN=" + Node.pnid(), null)[0], "no key" })
            .andExpect(content().string("false"));
      assertEquals(before, entry("MACHINE_SSL_CERT", "__MACHINE_CERT")[0]);
   }

   @Test
   void failedServiceUpdateRestoresTheBackup() throws Exception {
      String[] original = certificate("CN=orphan", null);
      Node.writeEntry("orphan", "orphan", original[0], Node.privateKey(original[1]));
      login();
      // For the orphan store, both add and renew must answer false and leave the original
      // certificate in place. After the .crt file is deleted, a direct restoreCertificate call
      // still brings the original back, so its backup outlives the failed attempts.
      addPrivateKey("orphan", "orphan", certificate("CN=orphan2", null)).andExpect(content().string("false"));
      assertEquals(Node.certificates(original[0])[0], entry("orphan", "orphan")[0]);
      postJson("/vecs/renew/privatekey", Map.of("store", "orphan", "alias", "orphan")).andExpect(content().string("false"));
      assertEquals(Node.certificates(original[0])[0], entry("orphan", "orphan")[0]);
      Node.file("vecs/orphan/orphan.crt").delete();
      assertTrue(certificateService.restoreCertificate("localhost", "orphan", "orphan", ADMIN, PASSWORD));
      assertEquals(Node.certificates(original[0])[0], entry("orphan", "orphan")[0]);
   }

   @Test
   void addTrustedRoots() throws Exception {
      String single = certificate("CN=Single Root", null)[0];
      // The chain is two PEM blocks concatenated with no separator added by the test. It must be
      // stored as one entry with Intermediate second, while the expired root is refused and never
      // listed.
      String chain = certificate("CN=Leaf", null)[0] + certificate("CN=Intermediate", null)[0];
      login();
      postJson("/vecs/add/trustedroot", Map.of("certificate", base64(single))).andExpect(content().string("true"));
      postJson("/vecs/add/trustedroot", Map.of("certificate", base64(chain))).andExpect(content().string("true"));
      postJson("/vecs/add/trustedroot", Map.of("certificate", base64(certificate("CN=Old Root", null,
            new Date(System.currentTimeMillis() - 30 * DAY), new Date(System.currentTimeMillis() - DAY))[0])))
            .andExpect(content().string("false"));
      mvc.perform(get("/vecs/trustedroots").session(session))
            .andExpect(jsonPath("$[*].certificateChain[0].subject", hasItem("CN=Single Root")))
            .andExpect(jsonPath("$[?(@.certificateChain[0].subject == 'CN=Leaf')].certificateChain[1].subject").value("CN=Intermediate"))
            .andExpect(jsonPath("$[*].certificateChain[0].subject", not(hasItem("CN=Old Root"))));
   }

   @Test
   void renewSolutionUserCertificate() throws Exception {
      X509Certificate before = entry("webclient", "webclient")[0];
      login();
      postJson("/vecs/renew/privatekey", Map.of("store", "webclient", "alias", "webclient"))
            .andExpect(content().string("true"));
      X509Certificate renewed = entry("webclient", "webclient")[0];
      assertNotEquals(before.getSerialNumber(), renewed.getSerialNumber());
      // The renewed subject must take the form CN=webclient,OU=mID-<hostid>,C=US, built from the
      // store name and the node's host id.
      assertEquals("CN=webclient,OU=mID-" + Node.read("hostid") + ",C=US", renewed.getSubjectX500Principal().getName());
      assertEquals(Node.root().getSubjectX500Principal(), renewed.getIssuerX500Principal());
      renewed.verify(Node.root().getPublicKey());
      // Integer division truncates twice, so a span of 730 or 731 days both give 2 years, and a
      // leap day does not break the check.
      long years = (renewed.getNotAfter().getTime() - renewed.getNotBefore().getTime()) / DAY / 365;
      assertEquals(2, years);
      assertEquals(renewed, Node.certificates(service("webclient"))[0]);
   }

   @Test
   void renewMachineCertificateUpdatesLookupAnchors() throws Exception {
      login();
      postJson("/vecs/renew/privatekey", Map.of("store", "MACHINE_SSL_CERT", "alias", "__MACHINE_CERT"))
            .andExpect(content().string("true"));
      X509Certificate renewed = entry("MACHINE_SSL_CERT", "__MACHINE_CERT")[0];
      // The renewed machine certificate keeps the node's name as CN, and the lookup trust must be
      // reset to that certificate alone.
      assertTrue(renewed.getSubjectX500Principal().getName().startsWith("CN=" + Node.pnid() + ","));
      assertArrayEquals(new String[] { anchor(renewed) }, lookupAnchors());
   }

   @Test
   void renewAllSolutionUsers() throws Exception {
      X509Certificate before = entry("machine", "machine")[0];
      login();
      // The reply must report success with no failed stores and a zero count; it is matched as
      // exact JSON text, so the key order matters too.
      postJson("/vecs/renew/solutionusers", Map.of())
            .andExpect(content().string("{\"isRenewSuccessful\":true,\"failedStores\":[],\"failedCount\":0}"));
      assertNotEquals(before, entry("machine", "machine")[0]);
   }

   @Test
   void fqdnResolvesLocalhostOnly() throws Exception {
      // No login is needed. Surrounding spaces are trimmed and localhost maps to the node's name,
      // while any other name comes back unchanged.
      mvc.perform(get("/vecs/fqdn").param("endPoint", " localhost ")).andExpect(content().string(Node.pnid()));
      mvc.perform(get("/vecs/fqdn").param("endPoint", "other.example")).andExpect(content().string("other.example"));
   }
}

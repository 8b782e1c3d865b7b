/*
 * Drives the certificate management endpoints through MockMvc and checks the effects in the node's
 * files. These requests pass no session and name the node through the endPoint parameter or body
 * field. send requires a 200 reply on every call, text returns the reply body, and read issues a
 * GET with endPoint set to the node's name. Several tests chain calls: csr has the node build a
 * request, leaf has the node's root sign it, and the result is then installed, renewed or replaced
 * and read back from disk through machine.
 */
package com.vmware.certificates.client.controllers;

import static org.hamcrest.Matchers.hasItem;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.put;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import com.vmware.certificates.PluginTestBase;

import host.Node;

import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;

import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

class VcCertificateControllerTest extends PluginTestBase {

   private ResultActions send(MockHttpServletRequestBuilder request, Object body) throws Exception {
      return mvc.perform(request.contentType(MediaType.APPLICATION_JSON).content(json(body))).andExpect(status().isOk());
   }

   private String text(MockHttpServletRequestBuilder request, Object body) throws Exception {
      return send(request, body).andReturn().getResponse().getContentAsString();
   }

   private ResultActions read(String path) throws Exception {
      return mvc.perform(get(path).param("endPoint", Node.pnid())).andExpect(status().isOk());
   }

   /**
    * Reads the machine SSL entry straight from disk, so the checks do not rely on the endpoints
    * under test to report it.
    */
   private static X509Certificate machine() {
      return entry("MACHINE_SSL_CERT", "__MACHINE_CERT")[0];
   }

   private static Map<String, Object> csrSpec(String commonName) {
      return Map.of("commonName", commonName, "organization", "Example", "organizationUnit", "Ops", "locality", "Palo Alto",
            "stateOrProvince", "CA", "country", "US", "emailAddress", "ops@example.com", "keySize", 2048,
            "subjectAltName", List.of(commonName));
   }

   /**
    * Asks the node to create a CSR for commonName using the fixed spec above. The reply body is
    * the CSR text, which Node.der can decode.
    */
   private String csr(String commonName) throws Exception {
      return text(post("/certificates/gen-csr"), Map.of("endPoint", Node.pnid(), "csrSpec", csrSpec(commonName)));
   }

   /**
    * days is sent as the duration. vmcaLeafIsIssuedByTheRootForTheCsr shows that the issued
    * validity then spans that many days.
    */
   private String leaf(String csr, long days) throws Exception {
      return text(post("/certificates/vmca-leaf"), Map.of("endPoint", Node.pnid(), "csr", csr, "duration", days));
   }

   /**
    * Two certificates sent in order must come back in the same order, under the fixed alias and
    * store CERT_ENTRY_TYPE_TRUSTED_CERT. The second one's issuer is the node's root because
    * certificate mints from it, and validTo is compared as epoch milliseconds.
    */
   @Test
   void certDetailsKeepTheChainOrder() throws Exception {
      String first = certificate("CN=First", null)[0];
      String second = certificate("CN=Second", null)[0];
      send(post("/certificates/cert-details"), Map.of("certChain", List.of(first, second)))
            .andExpect(jsonPath("$.alias").value("CERT_ENTRY_TYPE_TRUSTED_CERT"))
            .andExpect(jsonPath("$.store").value("CERT_ENTRY_TYPE_TRUSTED_CERT"))
            .andExpect(jsonPath("$.certificateChain.length()").value(2))
            .andExpect(jsonPath("$.certificateChain[0].subject").value("CN=First"))
            .andExpect(jsonPath("$.certificateChain[1].subject").value("CN=Second"))
            .andExpect(jsonPath("$.certificateChain[1].issuer").value(Node.root().getSubjectX500Principal().getName()))
            .andExpect(jsonPath("$.certificateChain[1].validTo").value(Node.certificates(second)[0].getNotAfter().getTime()));
   }

   /**
    * Serial numbers are compared as BigInteger.toString(16), which is lowercase hex without
    * leading zeros; for example, 255 gives ff.
    */
   @Test
   void machineCertIsTheVecsMachineEntry() throws Exception {
      read("/certificates/machine-cert")
            .andExpect(jsonPath("$.alias").value("__MACHINE_CERT"))
            .andExpect(jsonPath("$.store").value("MACHINE_SSL_CERT"))
            .andExpect(jsonPath("$.type").value("CERT_ENTRY_TYPE_PRIVATE_KEY"))
            .andExpect(jsonPath("$.certificateChain[0].serialNumber").value(machine().getSerialNumber().toString(16)));
   }

   @Test
   void csrCarriesTheSpecAndIsSigned() throws Exception {
      // The expected subject lists the attributes from C through to E. Verifying the signature
      // with the CSR's own public key shows the request was signed by the matching private key.
      JcaPKCS10CertificationRequest request = new JcaPKCS10CertificationRequest(Node.der(csr("csr.example")));
      assertEquals("C=US,ST=CA,L=Palo Alto,O=Example,OU=Ops,CN=csr.example,E=ops@example.com", request.getSubject().toString());
      assertTrue(request.isSignatureValid(new JcaContentVerifierProviderBuilder().build(request.getSubjectPublicKeyInfo())));
   }

   /**
    * verify throws unless the root signed the leaf, and the leaf must carry the CSR's public key.
    * The validity span divided by DAY truncates, so 30 days plus a few seconds still counts as 30.
    */
   @Test
   void vmcaLeafIsIssuedByTheRootForTheCsr() throws Exception {
      String csr = csr("leaf.example");
      X509Certificate leaf = Node.certificates(leaf(csr, 30))[0];
      leaf.verify(Node.root().getPublicKey());
      assertEquals(new JcaPKCS10CertificationRequest(Node.der(csr)).getPublicKey(), leaf.getPublicKey());
      assertTrue(leaf.getSubjectX500Principal().getName().contains("CN=leaf.example"));
      assertEquals(30, (leaf.getNotAfter().getTime() - leaf.getNotBefore().getTime()) / DAY);
   }

   @Test
   void vmcaRoot() throws Exception {
      // vmca-root-chain replies with PEM text rather than JSON, and its first certificate must
      // equal the node's root.
      assertEquals(Node.root(), Node.certificates(read("/certificates/vmca-root-chain").andReturn().getResponse().getContentAsString())[0]);
      read("/certificates/vmca-root")
            .andExpect(jsonPath("$.alias").value("VMCA_ROOT_CERT"))
            .andExpect(jsonPath("$.type").value("CERT_VMCA_ROOT_CERT"))
            .andExpect(jsonPath("$.certificateChain[0].subject").value(Node.root().getSubjectX500Principal().getName()));
   }

   @Test
   void chainOfTrustJoinsTheTrustedRootList() throws Exception {
      String root = certificate("CN=Partner Root", null)[0];
      // The new entry's id is cut from the raw JSON by a regex on the trustedRoot field. If that
      // field is absent, replaceAll leaves the whole body unchanged and the list checks below
      // fail.
      String id = send(post("/certificates/chain-of-trust"),
            Map.of("endPoint", Node.pnid(), "createSpec", Map.of("certChain", Map.of("certChain", List.of(root)))))
            .andReturn().getResponse().getContentAsString().replaceAll(".*\"trustedRoot\":\"([^\"]+)\".*", "$1");
      // The list must hold the new partner root under that id, and must still hold the node's own
      // root.
      read("/certificates/trusted-root-list")
            .andExpect(jsonPath("$[*].alias", hasItem(id)))
            .andExpect(jsonPath("$[?(@.alias == '" + id + "')].certificateChain[0].subject").value("CN=Partner Root"))
            .andExpect(jsonPath("$[*].certificateChain[0].subject", hasItem(Node.root().getSubjectX500Principal().getName())));
   }

   /**
    * The first call sends only a certificate whose CSR was generated on the node. The second sends
    * a certificate together with its key, and the key file on disk must then hold exactly that
    * key.
    */
   @Test
   void tlsSetsTheMachineCertificate() throws Exception {
      X509Certificate fromCsr = Node.certificates(leaf(csr(Node.pnid()), 60))[0];
      send(put("/certificates/tls"), Map.of("endPoint", Node.pnid(), "cert", Map.of("cert", Node.pem(fromCsr))));
      assertEquals(fromCsr, machine());
      String[] withKey = certificate("CN=" + Node.pnid(), Node.pnid());
      send(put("/certificates/tls"), Map.of("endPoint", Node.pnid(), "cert", Map.of("cert", withKey[0], "key", withKey[1])));
      read("/certificates/machine-cert").andExpect(jsonPath("$.certificateChain[0].serialNumber")
            .value(Node.certificates(withKey[0])[0].getSerialNumber().toString(16)));
      assertEquals(Node.privateKey(withKey[1]), Node.privateKey(Node.read("vecs/MACHINE_SSL_CERT/__MACHINE_CERT.key")));
   }

   /**
    * Renewal must keep the subject and issue a new serial; with duration 90, the validity span
    * must be 90 whole days.
    */
   @Test
   void renewMachineCertKeepsTheSubject() throws Exception {
      X509Certificate before = machine();
      send(post("/certificates/renew-machine-cert"), Map.of("endPoint", Node.pnid(), "duration", 90));
      X509Certificate renewed = machine();
      assertEquals(before.getSubjectX500Principal(), renewed.getSubjectX500Principal());
      assertNotEquals(before.getSerialNumber(), renewed.getSerialNumber());
      assertEquals(90, (renewed.getNotAfter().getTime() - renewed.getNotBefore().getTime()) / DAY);
   }

   @Test
   void replaceVmcaSignedMachineCert() throws Exception {
      send(put("/certificates/replace-vmca-signed"), Map.of("endPoint", Node.pnid(), "replaceSpec",
            Map.of("commonName", Node.pnid(), "organization", "Replaced", "country", "US")));
      X509Certificate replaced = machine();
      // getName gives the RFC 2253 form, so the expected subject reads CN, then O, then C. verify
      // then shows that the root signed the replacement.
      assertEquals("CN=" + Node.pnid() + ",O=Replaced,C=US", replaced.getSubjectX500Principal().getName());
      replaced.verify(Node.root().getPublicKey());
   }

   /**
    * The STS entry is first read as it stands, then replaced by a two-certificate PEM file whose
    * order must survive, then refreshed with forcedRefresh true. After the refresh, sts/chain.crt
    * must start with a root-signed certificate, and the endpoint must report that certificate's
    * serial.
    */
   @Test
   void stsChainReplaceAndRefresh() throws Exception {
      read("/certificates/sts-cert")
            .andExpect(jsonPath("$.alias").value("STS_CERT"))
            .andExpect(jsonPath("$.store").value("CERT_STS_CERT"));
      String pemFile = certificate("CN=Signer", null)[0] + "\n" + certificate("CN=Signer CA", null)[0];
      send(post("/certificates/replace-sts-cert"), Map.of("pemFile", pemFile, "vCenterFqdn", Node.pnid()));
      read("/certificates/sts-cert")
            .andExpect(jsonPath("$.certificateChain[0].subject").value("CN=Signer"))
            .andExpect(jsonPath("$.certificateChain[1].subject").value("CN=Signer CA"));
      send(post("/certificates/refresh-sts-cert"), Map.of("vCenterFqdn", Node.pnid(), "forcedRefresh", true));
      X509Certificate[] chain = Node.certificates(Node.read("sts/chain.crt"));
      chain[0].verify(Node.root().getPublicKey());
      read("/certificates/sts-cert")
            .andExpect(jsonPath("$.certificateChain[0].serialNumber").value(chain[0].getSerialNumber().toString(16)));
   }
}

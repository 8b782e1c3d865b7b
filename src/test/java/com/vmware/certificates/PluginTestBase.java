/*
 * Base for the controller tests: it starts the host beans as parent context and the plug-in's
 * bundle context as child, and gives each test a MockMvc and a session. Tests call login to put a
 * VECS login into that session, then use certificate to mint PEM certificates and entry to read
 * back what a store file holds.
 */
package com.vmware.certificates;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import host.HostBeans;
import host.Node;

import java.io.File;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit.jupiter.SpringExtension;
import org.springframework.test.context.web.WebAppConfiguration;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.util.FileSystemUtils;
import org.springframework.web.context.WebApplicationContext;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The plug-in's bundle-context.xml under the host stand-in's beans, as the start joins them, on a
 * node prepared afresh under target/vmafd (the VMAFD_DATA that surefire sets).
 */
@ExtendWith(SpringExtension.class)
@WebAppConfiguration
@ContextHierarchy({
   // Listed parent first, so beans in the bundle context can be wired with beans from HostBeans,
   // but not the reverse.
   @ContextConfiguration(classes = HostBeans.class),
   @ContextConfiguration(locations = "classpath:META-INF/spring/bundle-context.xml") })
public abstract class PluginTestBase {
   protected static final String ADMIN = "administrator@node.local";
   protected static final String PASSWORD = "changeme";
   // Milliseconds in a day, 86,400,000. The long literal keeps products such as 30 * DAY, which is
   // 2,592,000,000, from overflowing int.
   protected static final long DAY = 24L * 3600 * 1000;
   protected static final ObjectMapper JSON = new ObjectMapper();

   static {
      // Runs when the class initialises, before the Spring extension builds either context, so
      // files left by an earlier run cannot leak into this one.
      FileSystemUtils.deleteRecursively(new File("target/vmafd"));
   }

   @Autowired
   protected WebApplicationContext context;
   protected MockMvc mvc;
   // JUnit's default lifecycle creates a new instance for each test, so each test starts with an
   // empty session; only requests that pass it share the login.
   protected MockHttpSession session = new MockHttpSession();

   @BeforeEach
   void setUpMvc() {
      mvc = MockMvcBuilders.webAppContextSetup(context).build();
   }

   protected void login() throws Exception {
      // The reply must carry the message valid, so a failed login fails the calling test right
      // here instead of surfacing later as a 401.
      mvc.perform(post("/vecs/login").session(session).contentType(MediaType.APPLICATION_JSON)
            .content(json(Map.of("server", "localhost", "userName", ADMIN, "password", PASSWORD))))
            .andExpect(jsonPath("$.message").value("valid"));
   }

   protected static String json(Object value) throws Exception {
      return JSON.writeValueAsString(value);
   }

   /** A key and a certificate for it from the node's VMCA root, valid from..to, as PEM. */
   protected static String[] certificate(String subject, String dnsName, Date from, Date to) {
      // Each call makes a new 2048-bit key pair, so no two minted certificates share a key; the
      // result holds the certificate PEM first and the key PEM second.
      KeyPair pair = Node.keyPair(2048);
      X509Certificate certificate = Node.issue(pair.getPublic(), new X500Name(subject),
            dnsName == null ? null : Node.dns(dnsName), 0x80 | 0x20, from, to);
      return new String[] { Node.pem(certificate), Node.pem(pair.getPrivate()) };
   }

   protected static String[] certificate(String subject, String dnsName) {
      // Valid from one day before now until thirty days after, so the window contains the current
      // time with a margin on either side.
      return certificate(subject, dnsName, new Date(System.currentTimeMillis() - DAY), new Date(System.currentTimeMillis() + 30 * DAY));
   }

   protected static X509Certificate[] entry(String store, String alias) {
      // Reads the file under the node, for example vecs/vpxd/vpxd.crt. The tests treat element 0
      // as the entry's certificate.
      return Node.certificates(Node.read("vecs/" + store + "/" + alias + ".crt"));
   }
}

/*
 * Stand-in for the node the plug-in manages: its data lives in files under the folder named by the
 * environment variable VMAFD_DATA (default /tmp/vmafd), shared by the VECS, VMCA and directory
 * stand-ins and by stubs/bin/dir-cli and stubs/bin/vecs-cli. The CA work is done with BouncyCastle.
 */
package host;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class Node {

   public static final String[] SOLUTION_USERS = { "machine", "vpxd", "webclient" };
   private static final SecureRandom RANDOM = new SecureRandom();
   private static final long DAY = TimeUnit.DAYS.toMillis(1);
   private static final int SERVER_KEY_USAGE = KeyUsage.digitalSignature | KeyUsage.keyEncipherment;

   public static File dir() {
      String data = System.getenv("VMAFD_DATA");
      return new File(data == null || data.isEmpty() ? "/tmp/vmafd" : data);
   }

   public static File file(String path) {
      return new File(dir(), path);
   }

   public static String read(String path) {
      try {
         return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8).trim();
      } catch (IOException e) {
         throw new IllegalStateException("Cannot read node file " + path, e);
      }
   }

   public static void write(String path, String text) {
      File target = file(path);
      try {
         target.getParentFile().mkdirs();
         Files.write(target.toPath(), text.getBytes(StandardCharsets.UTF_8));
      } catch (IOException e) {
         throw new IllegalStateException("Cannot write node file " + path, e);
      }
   }

   public static String pnid() {
      return read("pnid");
   }

   /** The node answers to its PNID and to localhost. */
   public static boolean isNode(String server) {
      return server != null && (server.trim().equalsIgnoreCase(pnid()) || server.trim().equalsIgnoreCase("localhost"));
   }

   /** Fails unless user@domain and password are the node's account. */
   public static void checkAccount(String upn, String password) {
      if (!(upn + ":" + password).equals(read("account"))) {
         throw new SecurityException("Invalid credentials for " + upn);
      }
   }

   public static String pem(String type, byte[] der) {
      return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(der)
            + "\n-----END " + type + "-----\n";
   }

   public static String pem(X509Certificate... chain) {
      StringBuilder text = new StringBuilder();
      try {
         for (X509Certificate certificate : chain) {
            text.append(pem("CERTIFICATE", certificate.getEncoded()));
         }
      } catch (Exception e) {
         throw new IllegalArgumentException(e);
      }
      return text.toString();
   }

   public static String pem(PrivateKey key) {
      return pem("PRIVATE KEY", key.getEncoded());
   }

   /** Every certificate in the PEM text, in order. */
   public static X509Certificate[] certificates(String pem) {
      try {
         return CertificateFactory.getInstance("X.509")
               .generateCertificates(new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)))
               .toArray(new X509Certificate[0]);
      } catch (Exception e) {
         throw new IllegalArgumentException("Not a PEM certificate chain", e);
      }
   }

   /** The DER body of the first PEM block in the text. */
   public static byte[] der(String pem) {
      String body = pem.replaceAll("-----END[^-]*-----[\\s\\S]*", "").replaceAll("-----BEGIN[^-]*-----", "");
      return Base64.getMimeDecoder().decode(body);
   }

   public static PrivateKey privateKey(String pem) {
      try {
         return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der(pem)));
      } catch (Exception e) {
         throw new IllegalArgumentException("Not a PKCS#8 RSA key", e);
      }
   }

   public static KeyPair keyPair(int bits) {
      try {
         KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
         generator.initialize(bits);
         return generator.generateKeyPair();
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   public static X509Certificate root() {
      return certificates(read("vmca/root.crt"))[0];
   }

   /** A certificate for the key, signed by the node's VMCA root. */
   public static X509Certificate issue(PublicKey key, X500Name subject, GeneralNames names, int keyUsage, Date from, Date to) {
      return build(X500Name.getInstance(root().getSubjectX500Principal().getEncoded()), privateKey(read("vmca/root.key")),
            key, subject, names, keyUsage, from, to);
   }

   public static X509Certificate issue(PublicKey key, X500Name subject, GeneralNames names, long days) {
      Date now = new Date();
      return issue(key, subject, names, SERVER_KEY_USAGE, now, new Date(now.getTime() + days * DAY));
   }

   private static X509Certificate build(X500Name issuer, PrivateKey signer, PublicKey key, X500Name subject,
         GeneralNames names, int keyUsage, Date from, Date to) {
      try {
         X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer, new BigInteger(64, RANDOM), from, to, subject, key);
         if (names != null) {
            builder.addExtension(Extension.subjectAlternativeName, false, names);
         }
         builder.addExtension(Extension.keyUsage, true, new KeyUsage(keyUsage));
         if (issuer.equals(subject)) {
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
         }
         return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(signer)));
      } catch (Exception e) {
         throw new IllegalStateException("Cannot issue certificate for " + subject, e);
      }
   }

   public static GeneralNames dns(String name) {
      return new GeneralNames(new GeneralName(GeneralName.dNSName, name));
   }

   /** A VECS entry written as its files: the chain, and the key for a private key entry. */
   public static void writeEntry(String store, String alias, String chain, PrivateKey key) {
      write("vecs/" + store + "/" + alias + ".crt", chain);
      if (key != null) {
         write("vecs/" + store + "/" + alias + ".key", pem(key));
      }
   }

   /** Trusted certificates are named by the SHA-1 of their file, as dir-cli names them. */
   public static String publishTrustedCert(String chain) {
      String id = DigestUtils.sha1Hex(chain);
      write("vmdir/trustedcerts/" + id + ".crt", chain);
      return id;
   }

   /** A new STS signing certificate for ten years, issued by the VMCA root, followed by the root. */
   public static String stsChain() {
      Date now = new Date();
      return pem(issue(keyPair(2048).getPublic(), new X500Name("C=US, CN=sts-signing"), null, KeyUsage.digitalSignature,
            now, new Date(now.getTime() + 3650 * DAY)), root());
   }

   /**
    * Prepares the node on first start: account, PNID, host id, VMCA root, the machine SSL entry,
    * trusted roots, solution users with their directory services, and the STS signing chain.
    * Settings: NODE_USER, NODE_PASSWORD and NODE_PNID.
    */
   public static synchronized void prepare() throws IOException {
      if (file("account").exists()) {
         return;
      }
      String pnid = setting("NODE_PNID", InetAddress.getLocalHost().getHostName()).toLowerCase();
      write("pnid", pnid);
      String hostId = UUID.randomUUID().toString();
      write("hostid", hostId);

      Date now = new Date();
      Date in10Years = new Date(now.getTime() + 3650 * DAY);
      KeyPair rootKey = keyPair(2048);
      X500Name rootName = new X500Name("O=" + pnid + ", C=US, CN=CA");
      write("vmca/root.key", pem(rootKey.getPrivate()));
      write("vmca/root.crt", pem(build(rootName, rootKey.getPrivate(), rootKey.getPublic(), rootName, null,
            KeyUsage.keyCertSign | KeyUsage.cRLSign, now, in10Years)));

      KeyPair machine = keyPair(2048);
      writeEntry("MACHINE_SSL_CERT", "__MACHINE_CERT",
            pem(issue(machine.getPublic(), new X500Name("C=US, CN=" + pnid), dns(pnid), 730)), machine.getPrivate());

      String rootPem = read("vmca/root.crt") + "\n";
      writeEntry("TRUSTED_ROOTS", publishTrustedCert(rootPem), rootPem, null);

      for (String user : SOLUTION_USERS) {
         KeyPair pair = keyPair(2048);
         String chain = pem(issue(pair.getPublic(), new X500Name("C=US, OU=mID-" + hostId + ", CN=" + user), dns(pnid), 730));
         writeEntry(user, user, chain, pair.getPrivate());
         write("vmdir/services/" + user + "-" + hostId + ".crt", chain);
      }

      write("sts/chain.crt", stsChain());
      write("account", setting("NODE_USER", "administrator@node.local") + ":" + setting("NODE_PASSWORD", "changeme"));
   }

   private static String setting(String name, String fallback) {
      String value = System.getenv(name);
      return value == null || value.isEmpty() ? fallback : value;
   }
}

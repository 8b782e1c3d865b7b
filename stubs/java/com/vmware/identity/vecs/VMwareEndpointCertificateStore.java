/* Stand-in for the node's endpoint certificate store (VECS) client: one store, a folder holding <alias>.crt (PEM chain)
 * and, for a private key entry, <alias>.key (PKCS#8 PEM). */
package com.vmware.identity.vecs;

import host.Node;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class VMwareEndpointCertificateStore {
   private final File folder;
   private boolean open;

   VMwareEndpointCertificateStore(File folder) {
      this.folder = folder;
   }

   public void openStore() {
      if (!folder.isDirectory()) {
         throw new IllegalStateException("No such store: " + folder.getName());
      }
      open = true;
   }

   public void closeStore() {
      open = false;
   }

   private File file(String alias, String suffix) {
      if (!open) {
         throw new IllegalStateException("Store " + folder.getName() + " is not open");
      }
      return new File(folder, alias + suffix);
   }

   private static String read(File file) throws Exception {
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
   }

   /** Null when no entry has the alias. */
   public VecsEntry getEntryByAlias(String alias, VecsEntryInfoLevel level) throws Exception {
      File certificate = file(alias, ".crt");
      if (!certificate.isFile()) {
         return null;
      }
      VecsEntry entry = new VecsEntry();
      entry.alias = alias;
      entry.date = new Date(certificate.lastModified());
      entry.entryType = file(alias, ".key").isFile() ? VecsEntryType.CERT_ENTRY_TYPE_PRIVATE_KEY
            : VecsEntryType.CERT_ENTRY_TYPE_TRUSTED_CERT;
      entry.certificateChain = Node.certificates(read(certificate));
      return entry;
   }

   /** Null when the alias has no key. */
   public Key getKeyByAlias(String alias, char[] password) throws Exception {
      File key = file(alias, ".key");
      return key.isFile() ? Node.privateKey(read(key)) : null;
   }

   public VecsEntryEnumeration enumerateEntries(VecsEntryInfoLevel level) throws Exception {
      List<VecsEntry> entries = new ArrayList<>();
      String[] names = folder.list();
      if (names != null) {
         Arrays.sort(names);
         for (String name : names) {
            if (name.endsWith(".crt")) {
               entries.add(getEntryByAlias(name.substring(0, name.length() - 4), level));
            }
         }
      }
      return new VecsEntryEnumeration(entries);
   }

   public void deleteEntryByAlias(String alias) {
      File certificate = file(alias, ".crt");
      if (!certificate.delete()) {
         throw new IllegalArgumentException("No entry " + alias + " in store " + folder.getName());
      }
      file(alias, ".key").delete();
   }

   public void addPrivateKeyEntry(String alias, X509Certificate[] certificateChain, PrivateKey key, char[] keyPassword,
         boolean autoRefresh) throws CertificateEncodingException, UnsupportedEncodingException {
      if (key == null || certificateChain == null || certificateChain.length == 0) {
         throw new IllegalArgumentException("A private key entry needs a key and a certificate");
      }
      file(alias, ".crt"); // fails unless the store is open
      Node.writeEntry(folder.getName(), alias, Node.pem(certificateChain), key);
   }

   public void addTrustedCertEntry(String alias, X509Certificate certificate) throws CertificateEncodingException {
      file(alias, ".crt"); // fails unless the store is open
      Node.writeEntry(folder.getName(), alias, Node.pem(certificate), null);
   }
}

/*
 * Stand-in for the management server's certificate API, reached through the host's connection
 * manager. It works on the same node data as the VECS stand-in: the machine entry in
 * MACHINE_SSL_CERT, the VMCA root, the directory's trusted certificates and the STS chain.
 */
package host;

import com.vmware.vapi.bindings.client.InvocationConfig;
import com.vmware.vcenter.certificate_authority.GetRoot;
import com.vmware.vcenter.certificate_authority.SignCert;
import com.vmware.vcenter.certificate_management.X509CertChain;
import com.vmware.vcenter.certificate_management.vcenter.SigningCertificate;
import com.vmware.vcenter.certificate_management.vcenter.SigningCertificateTypes;
import com.vmware.vcenter.certificate_management.vcenter.Tls;
import com.vmware.vcenter.certificate_management.vcenter.TlsCsr;
import com.vmware.vcenter.certificate_management.vcenter.TlsCsrTypes;
import com.vmware.vcenter.certificate_management.vcenter.TlsTypes;
import com.vmware.vcenter.certificate_management.vcenter.TrustedRootChains;
import com.vmware.vcenter.certificate_management.vcenter.TrustedRootChainsTypes;
import com.vmware.vcenter.identity.VcIdentity;
import com.vmware.vcenter.identity.VcIdentityTypes;
import com.vmware.vise.vim.vapi.VapiConnectionManager;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.http.conn.util.InetAddressUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

public class ManagementServer implements VapiConnectionManager {
   private static final String MACHINE = "vecs/MACHINE_SSL_CERT/__MACHINE_CERT";
   private static final String STS_CHAIN = "sts/chain.crt";
   private final Map<Class<?>, Object> services = new HashMap<>();

   /**
    * Every service below ignores the invocation config and acts on this node's files, whereas the
    * real services act on the server the call is sent to.
    */
   public ManagementServer() {
      services.put(Tls.class, new Tls() {
         @Override
         public TlsTypes.Info get(InvocationConfig invocationConfig) {
            TlsTypes.Info info = new TlsTypes.Info();
            info.setCert(Node.read(MACHINE + ".crt"));
            return info;
         }

         @Override
         public void set(TlsTypes.Spec spec, InvocationConfig invocationConfig) {
            X509Certificate[] chain = Node.certificates(spec.getCert());
            // without a key the certificate is taken to answer the last CSR made here
            PrivateKey key = Node.privateKey(spec.getKey() != null ? spec.getKey() : Node.read("csr.key"));
            if (!((RSAPublicKey) chain[0].getPublicKey()).getModulus().equals(((RSAPrivateCrtKey) key).getModulus())) {
               throw new IllegalArgumentException("The certificate does not match the private key");
            }
            Node.writeEntry("MACHINE_SSL_CERT", "__MACHINE_CERT", Node.pem(chain), key);
         }

         @Override
         public void renew(Long duration, InvocationConfig invocationConfig) {
            X509Certificate current = Node.certificates(Node.read(MACHINE + ".crt"))[0];
            GeneralNames names;
            try {
               names = GeneralNames.fromExtensions(new JcaX509CertificateHolder(current).getExtensions(), Extension.subjectAlternativeName);
            } catch (Exception e) {
               throw new IllegalStateException(e);
            }
            X509Certificate renewed = Node.issue(current.getPublicKey(),
                  X500Name.getInstance(current.getSubjectX500Principal().getEncoded()), names, duration);
            Node.write(MACHINE + ".crt", Node.pem(renewed));
         }

         @Override
         public void replaceVmcaSigned(TlsTypes.ReplaceSpec spec, InvocationConfig invocationConfig) {
            KeyPair pair = keyPair(spec);
            Node.writeEntry("MACHINE_SSL_CERT", "__MACHINE_CERT",
                  Node.pem(Node.issue(pair.getPublic(), subject(spec), names(spec), 730)), pair.getPrivate());
         }
      });
      services.put(TlsCsr.class, (TlsCsr) (spec, invocationConfig) -> {
         KeyPair pair = keyPair(spec);
         try {
            ExtensionsGenerator extensions = new ExtensionsGenerator();
            extensions.addExtension(Extension.subjectAlternativeName, false, names(spec));
            PKCS10CertificationRequest csr = new JcaPKCS10CertificationRequestBuilder(subject(spec), pair.getPublic())
                  .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate())
                  .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()));
            Node.write("csr.key", Node.pem(pair.getPrivate()));
            TlsCsrTypes.Info info = new TlsCsrTypes.Info();
            info.setCsr(Node.pem("CERTIFICATE REQUEST", csr.getEncoded()));
            return info;
         } catch (Exception e) {
            throw new IllegalStateException("Cannot create the CSR", e);
         }
      });
      services.put(SignCert.class, (SignCert) (csrText, duration, invocationConfig) -> {
         try {
            JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(Node.der(csrText));
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
               throw new IllegalArgumentException("The CSR signature is not valid");
            }
            GeneralNames names = null;
            for (org.bouncycastle.asn1.pkcs.Attribute attribute : csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest)) {
               names = GeneralNames.fromExtensions(Extensions.getInstance(attribute.getAttrValues().getObjectAt(0)),
                     Extension.subjectAlternativeName);
            }
            return Node.pem(Node.issue(csr.getPublicKey(), csr.getSubject(), names, duration));
         } catch (IllegalArgumentException e) {
            throw e;
         } catch (Exception e) {
            throw new IllegalArgumentException("Cannot sign the CSR", e);
         }
      });
      services.put(GetRoot.class, (GetRoot) invocationConfig -> Node.pem(Node.root()));
      services.put(TrustedRootChains.class, new TrustedRootChains() {
         @Override
         public List<TrustedRootChainsTypes.Summary> list(InvocationConfig invocationConfig) {
            List<TrustedRootChainsTypes.Summary> list = new ArrayList<>();
            String[] names = Node.file("vmdir/trustedcerts").list();
            Arrays.sort(names);
            for (String name : names) {
               TrustedRootChainsTypes.Summary summary = new TrustedRootChainsTypes.Summary();
               summary.setChain(name.substring(0, name.length() - ".crt".length()));
               list.add(summary);
            }
            return list;
         }

         @Override
         public TrustedRootChainsTypes.Info get(String chain, InvocationConfig invocationConfig) {
            TrustedRootChainsTypes.Info info = new TrustedRootChainsTypes.Info();
            info.setCertChain(chain("vmdir/trustedcerts/" + chain + ".crt"));
            return info;
         }

         @Override
         public String create(TrustedRootChainsTypes.CreateSpec spec, InvocationConfig invocationConfig) {
            String chain = join(spec.getCertChain());
            String id = Node.publishTrustedCert(chain);
            Node.writeEntry("TRUSTED_ROOTS", id, chain, null);
            return id;
         }
      });
      services.put(SigningCertificate.class, new SigningCertificate() {
         @Override
         public SigningCertificateTypes.Info get(InvocationConfig invocationConfig) {
            SigningCertificateTypes.Info info = new SigningCertificateTypes.Info();
            info.setActiveCertChain(chain(STS_CHAIN));
            return info;
         }

         @Override
         public void refresh(Boolean force, InvocationConfig invocationConfig) {
            Node.write(STS_CHAIN, Node.stsChain());
         }
      });
      services.put(VcIdentity.class, (VcIdentity) (spec, invocationConfig) -> Node.write(STS_CHAIN, join(spec.getSigningCertChain())));
   }

   @Override
   public <T> T createServiceStub(Class<T> serviceClass) {
      // A service class with no entry here gives null, unlike the host's connection manager, which
      // builds a stub for any API service interface.
      return serviceClass.cast(services.get(serviceClass));
   }

   /** The certificates of a node file, one PEM string each. */
   private static X509CertChain chain(String path) {
      return new X509CertChain(Arrays.stream(Node.certificates(Node.read(path))).map(Node::pem).collect(Collectors.toList()));
   }

   /** The chain as one PEM text, each certificate checked to parse. */
   private static String join(X509CertChain chain) {
      return Node.pem(chain.getCertChain().stream().flatMap(pem -> Arrays.stream(Node.certificates(pem)))
            .toArray(X509Certificate[]::new));
   }

   private static KeyPair keyPair(TlsCsrTypes.Spec spec) {
      return Node.keyPair(spec.getKeySize() == null ? 2048 : spec.getKeySize().intValue());
   }

   private static X500Name subject(TlsCsrTypes.Spec spec) {
      X500NameBuilder name = new X500NameBuilder(BCStyle.INSTANCE);
      add(name, BCStyle.C, spec.getCountry());
      add(name, BCStyle.ST, spec.getStateOrProvince());
      add(name, BCStyle.L, spec.getLocality());
      add(name, BCStyle.O, spec.getOrganization());
      add(name, BCStyle.OU, spec.getOrganizationUnit());
      add(name, BCStyle.CN, spec.getCommonName());
      add(name, BCStyle.EmailAddress, spec.getEmailAddress());
      return name.build();
   }

   private static void add(X500NameBuilder name, ASN1ObjectIdentifier type, String value) {
      if (value != null && !value.isEmpty()) {
         name.addRDN(type, value);
      }
   }

   /** The spec's alternative names, IP addresses or DNS names; the common name when it has none. */
   private static GeneralNames names(TlsCsrTypes.Spec spec) {
      List<String> names = spec.getSubjectAltName() == null || spec.getSubjectAltName().isEmpty()
            ? List.of(spec.getCommonName()) : spec.getSubjectAltName();
      return new GeneralNames(names.stream().map(name -> new GeneralName(
            InetAddressUtils.isIPv4Address(name) || InetAddressUtils.isIPv6Address(name) ? GeneralName.iPAddress : GeneralName.dNSName, name))
            .toArray(GeneralName[]::new));
   }
}

package com.vmware.certificates.client.controllers;

import com.vmware.certificates.model.CertificateFromCsrSpec;
import com.vmware.certificates.model.PemFileAndEndPoint;
import com.vmware.certificates.model.RefreshStsCertificateSpec;
import com.vmware.certificates.model.RenewSchema;
import com.vmware.certificates.model.ReplaceSpecAndEndPoint;
import com.vmware.certificates.model.StoreEntityAdapter;
import com.vmware.certificates.model.TlsCsrTypesSpecAndEndPoint;
import com.vmware.certificates.model.TlsTypeSpecAndEndPoint;
import com.vmware.certificates.model.TrustRootChainsTypesAndEndPoint;
import com.vmware.certificates.util.CertificateHelper;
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
import com.vmware.vise.util.annotations.VisibleForTesting;
import com.vmware.vise.vim.commons.VimSessionHelper;
import com.vmware.vise.vim.vapi.VapiConnectionManager;
import com.vmware.vise.vim.vapi.util.VapiUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.Validate;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller for fetching VC certificates
 *
 */
@Controller
@RequestMapping(value = "/certificates")
public class VcCertificateController {

   /**
    * Entry type strings passed to CertificateHelper so the UI can tell trusted roots, private key
    * entries and the VMCA root apart. Callers outside this class, such as
    * LibraryCertDetailsController, also use them.
    */
   public interface CertificateType {
      String TRUSTED_ROOT_TYPE = "CERT_ENTRY_TYPE_TRUSTED_CERT";
      String PRIVATE_KEY_TYPE = "CERT_ENTRY_TYPE_PRIVATE_KEY";
      String CERT_VMCA_ROOT_TYPE = "CERT_VMCA_ROOT_CERT";
   }

   /**
    * Store name and alias for the machine SSL entry built in getMachineCert.
    */
   private static final String MACHINE_CERT_STORE = "MACHINE_SSL_CERT";
   private static final String MACHINE_CERT = "__MACHINE_CERT";
   // This is the alias name used in creating the Certificate Store Table
   private static final String STS_CERT_ALIAS = "STS_CERT";
   /**
    * Store name paired with STS_CERT_ALIAS when the STS chain is built in getStsCert.
    */
   private static final String STS_CERT_STORE = "CERT_STS_CERT";

   /**
    * Static and package-visible so tests can swap it. Every instance of this controller shares the
    * same helper.
    */
   @VisibleForTesting
   static VimSessionHelper vimSessionHelper = VimSessionHelper.getInstance();

   /**
    * All service stubs in this class come from this manager, and each one is created fresh per
    * request.
    */
   private final VapiConnectionManager apiGwBasedConnectionManager;

   /**
    * The manager is supplied through the constructor, so the controller holds no connection state
    * of its own.
    */
   public VcCertificateController(final VapiConnectionManager apiGwBasedConnectionManager) {
      this.apiGwBasedConnectionManager = apiGwBasedConnectionManager;
   }

   /**
    * Fetches the VC's machine certificate
    *
    * @param endPoint End point in which the operation is to be executed
    *
    * @return The VC machine certificate
    *
    */
   @RequestMapping(value = "/machine-cert", method = RequestMethod.GET)
   @ResponseBody
   public StoreEntityAdapter getMachineCert(@RequestParam(value = "endPoint") String endPoint) {
      // Service calls are only aimed at a node through the InvocationConfig built next. The stub
      // itself is not tied to endPoint.
      final Tls tlsInstance = apiGwBasedConnectionManager.createServiceStub(Tls.class);
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(endPoint);
      // Reads the current machine TLS certificate from the node named by endPoint.
      TlsTypes.Info info = tlsInstance.get(invConfig);

      // Wraps the TLS info as a store entry under the machine alias and store, tagged as a private
      // key entry.
      StoreEntityAdapter storeEntityAdapter = CertificateHelper.tlsTypesToVecsEntry(
         info,
         MACHINE_CERT,
         MACHINE_CERT_STORE,
         CertificateType.PRIVATE_KEY_TYPE);
      return storeEntityAdapter;

   }

   /**
    * Fetches the VMCA signed leaf certificate.
    *
    * @param certificateFromCsrSpec Csr and end point defined by the controller spec
    *
    * @return The leaf certificate.
    *
    */
   @RequestMapping(value = "/vmca-leaf", method = RequestMethod.POST)
   @ResponseBody
   public String getVmcaLeaf(@RequestBody CertificateFromCsrSpec certificateFromCsrSpec) {

      // Get the InvocationConfig for the selected VC.
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(certificateFromCsrSpec.getEndPoint());

      final SignCert signCertInstance = apiGwBasedConnectionManager.createServiceStub(SignCert.class);

      // Returns the signed certificate exactly as the service produces it. The CSR and duration
      // are forwarded without checks.
      String vapiResponse = signCertInstance.signCertFromCSR(
         certificateFromCsrSpec.getCsr(),
         certificateFromCsrSpec.getDuration(),
         invConfig);
      return vapiResponse;
   }

   /**
    * Fetches the VMCA signed root certificate.
    *
    * @param endPoint - endpoint of the VC.
    *
    * @return The root certificate.
    *
    */
   @RequestMapping(value = "/vmca-root-chain", method = RequestMethod.GET)
   @ResponseBody
   public String getVmcaRootChain(@RequestParam(value = "endPoint") String endPoint) {

      // Get the InvocationConfig for the selected VC.
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(endPoint);

      // Returns the raw chain string. getVmcaRoot below wraps the same data as a store entry.
      final GetRoot getRootInstance = apiGwBasedConnectionManager.createServiceStub(GetRoot.class);

      // Returns the certificate chain of the VMCA root certificate.
      String vmcaRootCertChain = getRootInstance.getRoot(invConfig);
      return vmcaRootCertChain;
   }

   /**
    * Fetches the VMCA signed root certificate in X.509 format.
    *
    * @param endPoint - endpoint of the VC.
    *
    * @return The root certificate.
    *
    */
   @RequestMapping(value = "/vmca-root", method = RequestMethod.GET)
   @ResponseBody
   public StoreEntityAdapter getVmcaRoot(@RequestParam(value = "endPoint") String endPoint) {

      // Get the InvocationConfig for the selected VC.
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(endPoint);

      // Gets an instance of the API
      final GetRoot getRootInstance = apiGwBasedConnectionManager.createServiceStub(GetRoot.class);

      // Returns the certificate chain of the VMCA root certificate.
      String chain = getRootInstance.getRoot(invConfig);
      // The whole chain string is converted, using a fixed alias and the VMCA root entry type.
      StoreEntityAdapter storeEntityAdapter = CertificateHelper.chainToVecsEntry(
         chain,
         "VMCA_ROOT_CERT",
         CertificateType.CERT_VMCA_ROOT_TYPE);
      return storeEntityAdapter;
   }

   /**
    * Fetches list of trusted root certificate chains. The certificates are in X.509 format.
    *
    * @param endPoint - endpoint of the VC.
    *
    * @return list of trusted root certificate chains.
    *
    */
   @RequestMapping(value = "/trusted-root-list", method = RequestMethod.GET)
   @ResponseBody
   public List<StoreEntityAdapter> getTrustedRoots(@RequestParam(value = "endPoint") String endPoint) {
      // Gets an instance of the API
      final TrustedRootChains trustedRootClass
         = apiGwBasedConnectionManager.createServiceStub(TrustedRootChains.class);

      // Get the InvocationConfig for the selected VC.
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(endPoint);

      // The result follows the order of the service's list, and it is an empty list when no chains
      // exist.
      List<StoreEntityAdapter> listInfo = new ArrayList<>();

      // Get a list of trusted root certificates.
      for (TrustedRootChainsTypes.Summary summary : trustedRootClass.list(invConfig)) {
         // Get information on a chain of trusted certificates.
         final TrustedRootChainsTypes.Info info = trustedRootClass.get(summary.getChain(), invConfig);
         // We need to pass the alias name which is chain name here so that it
         // matches with that of alias name used in VECS table creation.
         listInfo.add(
            CertificateHelper.chainToVecsEntry(
               info.getCertChain().getCertChain().get(0),
               summary.getChain(),
               CertificateType.TRUSTED_ROOT_TYPE));
      }
      return listInfo;
   }

   /**
    * Renews VC machine certificate.
    *
    * @param renewData end point, duration and certificate details.
    *
    */
   @RequestMapping(value = "/renew-machine-cert", method = RequestMethod.POST)
   @ResponseBody
   public void renewMachineCert(@RequestBody RenewSchema renewData) {
      String nodeId = renewData.getEndPoint();

      // Get the InvocationConfig for the selected VC.
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(nodeId);

      final Tls tlsInstance = apiGwBasedConnectionManager.createServiceStub(Tls.class);
      // Renewal runs on the node itself with the requested duration, and no certificate data
      // comes back.
      tlsInstance.renew(renewData.getDuration(), invConfig);
   }

   /**
    * Generates CSR
    *
    * @param genCsrAndEndPointSpec contains CSR spec and end point
    *
    * @return The CSR generated
    *
    */
   @RequestMapping(value = "/gen-csr", method = RequestMethod.POST)
   @ResponseBody
   public String generateCsr(@RequestBody TlsCsrTypesSpecAndEndPoint genCsrAndEndPointSpec) {

      String nodeId = genCsrAndEndPointSpec.getEndPoint();

      // Get the InvocationConfig for the selected VC.
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(nodeId);
      final TlsCsr tlsCsrClass = apiGwBasedConnectionManager.createServiceStub(TlsCsr.class);
      final TlsCsrTypes.Info info = tlsCsrClass.create(genCsrAndEndPointSpec.getCsrSpec(), invConfig);

      // Only the CSR text is returned, and the rest of the info is dropped.
      return info.getCsr();

   }

   /**
    * Adds the given certificate as a trusted root chain.
    *
    * @param createSpec contains spec for the trusted root chain {@link TrustedRootChains.CreateSpec}.
    *
    * @return the added certificate
    *
    */
   @RequestMapping(value = "/chain-of-trust", method = RequestMethod.POST)
   @ResponseBody
   public Map<String, String> addChainOfTrustCertificate(@RequestBody TrustRootChainsTypesAndEndPoint createSpec) {
      String nodeId = createSpec.getEndPoint();

      // Get the InvocationConfig for the selected VC.
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(nodeId);
      final TrustedRootChains trustedRootChainClass
         = apiGwBasedConnectionManager.createServiceStub(TrustedRootChains.class);
      // Putting the id under the "trustedRoot" key makes the response body a JSON object rather
      // than a bare string.
      Map<String, String> trustedCertData = new HashMap<>();
      // The service returns the id of the new chain, which is then sent back to the client.
      String trustedCert = trustedRootChainClass.create(createSpec.getCreateSpec(), invConfig);
      trustedCertData.put("trustedRoot", trustedCert);
      return trustedCertData;
   }

   /**
    * Adds the given private key.
    *
    * @param spec contains Private Key Entry and end point defined by the controller spec
    *
    */
   @RequestMapping(value = "/tls", method = RequestMethod.PUT)
   @ResponseBody
   public void addPrivateKey(@RequestBody TlsTypeSpecAndEndPoint spec) {
      String nodeId = spec.getEndPoint();

      // Get the InvocationConfig for the selected VC.
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(nodeId);
      final Tls tlsInstance = apiGwBasedConnectionManager.createServiceStub(Tls.class);

      // Installs the certificate and key from the spec as the machine TLS certificate.
      tlsInstance.set(spec.getCert(), invConfig);

   }

   /**
    * Replaces VC machine certificate (requires signed certificate from VMCA)
    *
    * @param replaceSpecAndEndPointSpec contains spec to replace certificate and end point defined by the controller spec
    *
    */
   @RequestMapping(value = "/replace-vmca-signed", method = RequestMethod.PUT)
   @ResponseBody
   public void replaceWithVmcaSigned(@RequestBody ReplaceSpecAndEndPoint replaceSpecAndEndPointSpec) {
      String nodeId = replaceSpecAndEndPointSpec.getEndPoint();

      // Get the InvocationConfig for the selected VC.
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(nodeId);

      final Tls tlsInstance = apiGwBasedConnectionManager.createServiceStub(Tls.class);
      // The node replaces its machine certificate with one signed by VMCA, following the given
      // spec.
      tlsInstance.replaceVmcaSigned(replaceSpecAndEndPointSpec.getReplaceSpec(), invConfig);
   }

   /**
    * Fetches the VC's STS certificate
    *
    * @param endPoint End point in which the operation is to be executed
    *
    * @return VC STS certificate
    *
    */
   @RequestMapping(value = "/sts-cert", method = RequestMethod.GET)
   @ResponseBody
   public StoreEntityAdapter getStsCert(@RequestParam(value = "endPoint") String endPoint) {

      // Get the InvocationConfig for the selected VC.
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(endPoint);
      final SigningCertificate signingCertificate
         = apiGwBasedConnectionManager.createServiceStub(SigningCertificate.class);

      // Only the active signing chain is read from this info.
      SigningCertificateTypes.Info info = signingCertificate.get(invConfig);

      // The active STS chain is returned under the STS alias and store so it lines up with the
      // store table entries.
      return CertificateHelper.getCertificateChain(
         info.getActiveCertChain().getCertChain(),
         STS_CERT_ALIAS,
         STS_CERT_STORE);
   }

   /**
    * Sets the given signing certificate chain on the VC identity
    *
    * @param pemFileAndEndPoint contains pem string and vCenter FQDN
    *
    */
   @RequestMapping(value = "/replace-sts-cert", method = RequestMethod.POST)
   @ResponseBody
   public void replaceStsCertificate(@RequestBody PemFileAndEndPoint pemFileAndEndPoint) {

      // A missing body fails here with NullPointerException, before any PEM parsing or remote
      // call.
      Validate.notNull(pemFileAndEndPoint);

      X509CertChain x509CertChain = new X509CertChain();
      // Each certificate in the PEM text becomes one list element, kept in file order. That order
      // becomes the signing chain order.
      List<String> stsCertificateChainList = CertificateHelper.parsePemFile(pemFileAndEndPoint.pemFile);
      x509CertChain.setCertChain(stsCertificateChainList);

      // The FQDN serves as the endpoint id for the invocation config.
      String nodeId = pemFileAndEndPoint.vCenterFqdn;

      // Get the InvocationConfig for the selected VC.
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(nodeId);

      // Gets an instance of the API
      final VcIdentity vcIdentity
         = apiGwBasedConnectionManager.createServiceStub(VcIdentity.class);

      // Only the signing chain is set on the update spec. Other identity fields stay unset in this
      // update.
      final VcIdentityTypes.UpdateSpec updateSpec = new VcIdentityTypes.UpdateSpec();
      updateSpec.setSigningCertChain(x509CertChain);
      vcIdentity.update(updateSpec, invConfig);
   }

   /**
    * Refreshes STS certificate with/without force.
    *
    * @param refreshStsCertificateSpec contains force refresh flag and end point
    */
   @RequestMapping(value = "/refresh-sts-cert", method = RequestMethod.POST)
   @ResponseBody
   public void refreshStsCertificate(
      @RequestBody RefreshStsCertificateSpec refreshStsCertificateSpec) {

      // A missing body fails here with NullPointerException, before any remote call is made.
      Validate.notNull(refreshStsCertificateSpec);

      String nodeId = refreshStsCertificateSpec.vCenterFqdn;

      // Get the InvocationConfig for the selected VC.
      InvocationConfig invConfig = VapiUtil.newInvocationConfig(nodeId);

      final SigningCertificate signingCertificate
         = apiGwBasedConnectionManager.createServiceStub(SigningCertificate.class);

      // The force flag is sent through unchanged, and the service decides what a forced refresh
      // does.
      signingCertificate.refresh(refreshStsCertificateSpec.forcedRefresh, invConfig);
   }
}

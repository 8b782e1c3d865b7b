package com.vmware.certificates.client.controllers;

import com.vmware.certificates.model.StoreEntityAdapter;
import com.vmware.certificates.util.CertificateHelper;
import com.vmware.vcenter.certificate_management.X509CertChain;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller for action to fetch certificate details
 */
@Controller
@RequestMapping(value = "/certificates")
public class LibraryCertDetailsController {

    /*
     * Fetches the certificate details and meta data for the given certificate chain
     *
     * @param chain contains chain of X.509v3 certificates.
     *
     * @return fetched the certificate details.
     *
     */
    @RequestMapping(value = "/cert-details", method = RequestMethod.POST)
    @ResponseBody
    public StoreEntityAdapter getCertDetailsAsX509FromCertChain(@RequestBody X509CertChain chain) {
        // Both the second and third arguments get the trusted-root entry type, so the returned
        // entry carries that type string in both slots. A request with no body leaves chain null,
        // and the call below then throws before any parsing.
        return CertificateHelper.getCertificateChain(chain.getCertChain(),
                                                     VcCertificateController.CertificateType.TRUSTED_ROOT_TYPE,
                                                     VcCertificateController.CertificateType.TRUSTED_ROOT_TYPE);
    }

}

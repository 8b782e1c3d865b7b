/* Stand-in for the management server's certificate API: the CA's signing service. */
package com.vmware.vcenter.certificate_authority;

import com.vmware.vapi.bindings.client.InvocationConfig;

public interface SignCert {

   /** Returns the PEM certificate issued for the CSR, valid for duration days. */
   String signCertFromCSR(String csr, Long duration, InvocationConfig invocationConfig);
}

/* Stand-in for the management server's certificate API: the token signing certificate service. */
package com.vmware.vcenter.certificate_management.vcenter;

import com.vmware.vapi.bindings.client.InvocationConfig;

public interface SigningCertificate {

   SigningCertificateTypes.Info get(InvocationConfig invocationConfig);

   void refresh(Boolean force, InvocationConfig invocationConfig);
}

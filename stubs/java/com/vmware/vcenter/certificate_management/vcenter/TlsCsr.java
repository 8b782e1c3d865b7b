/* Stand-in for the management server's certificate API: the CSR service. */
package com.vmware.vcenter.certificate_management.vcenter;

import com.vmware.vapi.bindings.client.InvocationConfig;

public interface TlsCsr {

   TlsCsrTypes.Info create(TlsCsrTypes.Spec spec, InvocationConfig invocationConfig);
}

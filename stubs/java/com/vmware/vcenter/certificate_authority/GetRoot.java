/* Stand-in for the management server's certificate API: the CA's root service. */
package com.vmware.vcenter.certificate_authority;

import com.vmware.vapi.bindings.client.InvocationConfig;

public interface GetRoot {

   String getRoot(InvocationConfig invocationConfig);
}

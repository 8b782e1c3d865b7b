/* Stand-in for the management server's certificate API: the identity service. */
package com.vmware.vcenter.identity;

import com.vmware.vapi.bindings.client.InvocationConfig;

public interface VcIdentity {

   void update(VcIdentityTypes.UpdateSpec spec, InvocationConfig invocationConfig);
}

/* Stand-in for the management server's certificate API: the trusted root chains service. */
package com.vmware.vcenter.certificate_management.vcenter;

import com.vmware.vapi.bindings.client.InvocationConfig;

import java.util.List;

public interface TrustedRootChains {

   List<TrustedRootChainsTypes.Summary> list(InvocationConfig invocationConfig);

   TrustedRootChainsTypes.Info get(String chain, InvocationConfig invocationConfig);

   /** Returns the id of the new chain. */
   String create(TrustedRootChainsTypes.CreateSpec spec, InvocationConfig invocationConfig);
}

/* Stand-in for the management server's certificate API: the machine TLS certificate service. */
package com.vmware.vcenter.certificate_management.vcenter;

import com.vmware.vapi.bindings.client.InvocationConfig;

public interface Tls {

   TlsTypes.Info get(InvocationConfig invocationConfig);

   void set(TlsTypes.Spec spec, InvocationConfig invocationConfig);

   /** Reissues the current certificate, valid for duration days. */
   void renew(Long duration, InvocationConfig invocationConfig);

   void replaceVmcaSigned(TlsTypes.ReplaceSpec spec, InvocationConfig invocationConfig);
}

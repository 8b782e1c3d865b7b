/* Stand-in for the web-client host's lookup service interface; the host hands in an implementation. */
package com.vmware.vise.vim.lookup;

import com.vmware.vim.binding.lookup.ServiceRegistration;

public interface LookupService {

   ServiceRegistration.Info[] getServiceRegistrationInfos(ServiceRegistration.Filter filter);

   /** Replaces the trust anchors of the endpoints matching the filter; returns how many changed. */
   int setTrustAnchor(ServiceRegistration.Filter filter, String[] trustAnchors);
}

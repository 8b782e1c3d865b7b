/* Stand-in for the node's authentication framework client: reads the node's PNID under VMAFD_DATA. */
package com.vmware.af;

import host.Node;

public class VmAfClient {

   public VmAfClient(String server) {
      if (!Node.isNode(server)) {
         throw new IllegalStateException("Cannot reach the authentication framework on " + server);
      }
   }

   public String getPNID() {
      return Node.pnid();
   }

   /** This node is its own domain controller. */
   public String getDomainController() {
      return Node.pnid();
   }
}

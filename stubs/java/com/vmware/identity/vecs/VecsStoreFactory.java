/* Stand-in for the node's endpoint certificate store (VECS) client: the stores of the node, file-backed under VMAFD_DATA/vecs.
 * A factory made over IPC is the local, trusted one; one made with domain authentication reaches
 * only this node and checks the credentials against the node's account on first use. */
package com.vmware.identity.vecs;

import host.Node;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class VecsStoreFactory {
   private final String server;
   private final String userName;
   private final String password;

   private VecsStoreFactory(String server, String userName, String password) {
      this.server = server;
      this.userName = userName;
      this.password = password;
   }

   public static VecsStoreFactory getVecsStoreFactoryViaIPC() {
      return new VecsStoreFactory(null, null, null);
   }

   public static VecsStoreFactory getVecsStoreFactoryViaDomainAuth(String server, String userName, String password) {
      return new VecsStoreFactory(server, userName, password);
   }

   private File stores() {
      if (server != null) {
         if (!Node.isNode(server)) {
            throw new IllegalStateException("Cannot reach VECS on " + server);
         }
         Node.checkAccount(userName, password);
      }
      return Node.file("vecs");
   }

   public List<String> enumCertStores() {
      String[] names = stores().list();
      List<String> list = new ArrayList<>(Arrays.asList(names == null ? new String[0] : names));
      list.sort(null);
      return list;
   }

   public VMwareEndpointCertificateStore createCertStore(String storeName) {
      File store = new File(stores(), storeName);
      if (!store.mkdirs()) {
         throw new IllegalStateException("Cannot create store " + storeName);
      }
      return new VMwareEndpointCertificateStore(store);
   }

   public VMwareEndpointCertificateStore getVecsStore(String storeName) {
      return new VMwareEndpointCertificateStore(new File(stores(), storeName));
   }
}

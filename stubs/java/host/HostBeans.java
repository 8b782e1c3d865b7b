/*
 * Stand-in for the web-client host's services handed to the plug-in: the beans its
 * bundle-context.xml refers to. The node is prepared first, on its first start.
 */
package host;

import com.vmware.vise.vim.lookup.LookupService;
import com.vmware.vise.vim.vapi.VapiConnectionManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class HostBeans {

   public HostBeans() throws Exception {
      Node.prepare();
   }

   @Bean
   public LookupService lookupService() throws Exception {
      return new NodeLookupService();
   }

   @Bean
   public VapiConnectionManager vapiConnectionManager() {
      return new ManagementServer();
   }
}

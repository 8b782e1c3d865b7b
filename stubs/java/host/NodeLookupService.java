/*
 * Stand-in for the web-client host's lookup service: the node's own "sca" registration, its
 * endpoint on the PNID trusting the node's machine certificate, kept in memory.
 */
package host;

import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vise.vim.lookup.LookupService;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.apache.commons.codec.binary.Base64;

public class NodeLookupService implements LookupService {
   private final List<ServiceRegistration.Info> registrations = new ArrayList<>();

   public NodeLookupService() throws Exception {
      ServiceRegistration.ServiceType sca = new ServiceRegistration.ServiceType();
      sca.setProduct("com.vmware.cis");
      sca.setType("sca");
      String machineCert = Base64.encodeBase64String(Node.certificates(Node.read("vecs/MACHINE_SSL_CERT/__MACHINE_CERT.crt"))[0].getEncoded());
      ServiceRegistration.Endpoint endpoint = new ServiceRegistration.Endpoint(
            URI.create("https://" + Node.pnid() + ":443/invsvc/vmomi/sdk"),
            new ServiceRegistration.EndpointType("vmomi", "com.vmware.cis.sca"), new String[] { machineCert });
      registrations.add(new ServiceRegistration.Info(sca,
            new ServiceRegistration.Attribute[] { new ServiceRegistration.Attribute("com.vmware.cis.cm.HostId", Node.read("hostid")) },
            new ServiceRegistration.Endpoint[] { endpoint }));
   }

   @Override
   public synchronized ServiceRegistration.Info[] getServiceRegistrationInfos(ServiceRegistration.Filter filter) {
      List<ServiceRegistration.Info> found = new ArrayList<>();
      for (ServiceRegistration.Info info : registrations) {
         if (matches(filter.getServiceType(), info) && Arrays.stream(info.getServiceEndpoints()).anyMatch(e -> matches(filter, e))) {
            found.add(info);
         }
      }
      return found.toArray(new ServiceRegistration.Info[0]);
   }

   @Override
   public synchronized int setTrustAnchor(ServiceRegistration.Filter filter, String[] trustAnchors) {
      int count = 0;
      for (ServiceRegistration.Info info : registrations) {
         if (matches(filter.getServiceType(), info)) {
            for (ServiceRegistration.Endpoint endpoint : info.getServiceEndpoints()) {
               if (matches(filter, endpoint)) {
                  endpoint.setSslTrust(trustAnchors.clone());
                  count++;
               }
            }
         }
      }
      return count;
   }

   private static boolean matches(ServiceRegistration.ServiceType type, ServiceRegistration.Info info) {
      return type == null || (matches(type.getProduct(), info.serviceType.getProduct()) && matches(type.getType(), info.serviceType.getType()));
   }

   private static boolean matches(ServiceRegistration.Filter filter, ServiceRegistration.Endpoint endpoint) {
      ServiceRegistration.EndpointType type = filter.getEndpointType();
      return (type == null || (matches(type.getProtocol(), endpoint.getEndpointType().getProtocol())
            && matches(type.getType(), endpoint.getEndpointType().getType())))
            && (filter.getEndpointTrustAnchor() == null || Arrays.asList(endpoint.getSslTrust()).contains(filter.getEndpointTrustAnchor()));
   }

   private static boolean matches(String wanted, String value) {
      return wanted == null || Objects.equals(wanted, value);
   }
}

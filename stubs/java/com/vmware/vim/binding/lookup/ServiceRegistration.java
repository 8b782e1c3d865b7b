/* Stand-in for the lookup service bindings: the registration types the plug-in reads and filters on. */
package com.vmware.vim.binding.lookup;

import java.net.URI;

public class ServiceRegistration {

   public static class ServiceType {
      private String product;
      private String type;

      public String getProduct() {
         return product;
      }

      public void setProduct(String product) {
         this.product = product;
      }

      public String getType() {
         return type;
      }

      public void setType(String type) {
         this.type = type;
      }
   }

   public static class EndpointType {
      private final String protocol;
      private final String type;

      public EndpointType(String protocol, String type) {
         this.protocol = protocol;
         this.type = type;
      }

      public String getProtocol() {
         return protocol;
      }

      public String getType() {
         return type;
      }
   }

   /** Unset fields match everything. */
   public static class Filter {
      private ServiceType serviceType;
      private EndpointType endpointType;
      private String endpointTrustAnchor;

      public ServiceType getServiceType() {
         return serviceType;
      }

      public void setServiceType(ServiceType serviceType) {
         this.serviceType = serviceType;
      }

      public EndpointType getEndpointType() {
         return endpointType;
      }

      public void setEndpointType(EndpointType endpointType) {
         this.endpointType = endpointType;
      }

      public String getEndpointTrustAnchor() {
         return endpointTrustAnchor;
      }

      public void setEndpointTrustAnchor(String endpointTrustAnchor) {
         this.endpointTrustAnchor = endpointTrustAnchor;
      }
   }

   public static class Attribute {
      private final String key;
      private final String value;

      public Attribute(String key, String value) {
         this.key = key;
         this.value = value;
      }

      public String getKey() {
         return key;
      }

      public String getValue() {
         return value;
      }
   }

   public static class Endpoint {
      private final URI url;
      private final EndpointType endpointType;
      private String[] sslTrust;

      public Endpoint(URI url, EndpointType endpointType, String[] sslTrust) {
         this.url = url;
         this.endpointType = endpointType;
         this.sslTrust = sslTrust;
      }

      public URI getUrl() {
         return url;
      }

      public EndpointType getEndpointType() {
         return endpointType;
      }

      public String[] getSslTrust() {
         return sslTrust;
      }

      public void setSslTrust(String[] sslTrust) {
         this.sslTrust = sslTrust;
      }
   }

   public static class Info {
      public ServiceType serviceType;
      public Attribute[] serviceAttributes;
      private final Endpoint[] serviceEndpoints;

      public Info(ServiceType serviceType, Attribute[] serviceAttributes, Endpoint[] serviceEndpoints) {
         this.serviceType = serviceType;
         this.serviceAttributes = serviceAttributes;
         this.serviceEndpoints = serviceEndpoints;
      }

      public Endpoint[] getServiceEndpoints() {
         return serviceEndpoints;
      }
   }
}

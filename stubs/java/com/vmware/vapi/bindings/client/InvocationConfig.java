/* Stand-in for the API bindings' invocation config: it holds the node a call is aimed at. */
package com.vmware.vapi.bindings.client;

public class InvocationConfig {

   private final String endPoint;

   public InvocationConfig(String endPoint) {
      this.endPoint = endPoint;
   }
}

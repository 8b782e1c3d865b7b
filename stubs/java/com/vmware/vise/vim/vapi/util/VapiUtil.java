/* Stand-in for the web-client host SDK's API helper. */
package com.vmware.vise.vim.vapi.util;

import com.vmware.vapi.bindings.client.InvocationConfig;

public class VapiUtil {

   public static InvocationConfig newInvocationConfig(String endPoint) {
      return new InvocationConfig(endPoint);
   }
}

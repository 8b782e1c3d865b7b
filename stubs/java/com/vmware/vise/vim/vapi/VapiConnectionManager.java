/* Stand-in for the web-client host's API connection manager interface; the host hands in an implementation. */
package com.vmware.vise.vim.vapi;

public interface VapiConnectionManager {

   <T> T createServiceStub(Class<T> serviceClass);
}

/* Stand-in for the web-client host SDK's session helper singleton; the plug-in only holds it. */
package com.vmware.vise.vim.commons;

public class VimSessionHelper {

   private static final VimSessionHelper INSTANCE = new VimSessionHelper();

   public static VimSessionHelper getInstance() {
      return INSTANCE;
   }
}

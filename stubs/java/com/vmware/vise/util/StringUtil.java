/* Stand-in for the web-client host SDK's string helper: only the member the plug-in calls. */
package com.vmware.vise.util;

public class StringUtil {

   public static boolean isNullOrEmpty(String value) {
      return value == null || value.isEmpty();
   }
}

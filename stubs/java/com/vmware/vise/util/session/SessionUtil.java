/* Stand-in for the web-client host SDK's session helper: data kept in the current HTTP session. */
package com.vmware.vise.util.session;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

public class SessionUtil {

   /** Null when the request has no session or the session holds no such key. */
   public static Object getData(String key) {
      return RequestContextHolder.currentRequestAttributes().getAttribute(key, RequestAttributes.SCOPE_SESSION);
   }

   public static void setData(String key, Object value) {
      RequestContextHolder.currentRequestAttributes().setAttribute(key, value, RequestAttributes.SCOPE_SESSION);
   }

   public static void removeData(String key) {
      RequestContextHolder.currentRequestAttributes().removeAttribute(key, RequestAttributes.SCOPE_SESSION);
   }
}

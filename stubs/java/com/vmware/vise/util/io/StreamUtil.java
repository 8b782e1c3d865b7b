/* Stand-in for the web-client host SDK's stream helper: closes quietly. */
package com.vmware.vise.util.io;

import java.io.Closeable;
import java.io.IOException;

public class StreamUtil {

   public static void close(Closeable closeable) {
      if (closeable == null) {
         return;
      }
      try {
         closeable.close();
      } catch (IOException e) {
         // closing quietly is the point of this helper
      }
   }
}

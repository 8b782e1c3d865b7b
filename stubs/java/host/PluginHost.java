/*
 * Stand-in for the web-client host program: it loads the plug-in's META-INF/spring/bundle-context.xml
 * under the host's beans (HostBeans) in a DispatcherServlet on embedded Tomcat, and serves until
 * stopped. Setting: PORT (default 8080).
 */
package host;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.web.context.support.XmlWebApplicationContext;
import org.springframework.web.servlet.DispatcherServlet;

public class PluginHost {

   public static void main(String[] args) throws Exception {
      AnnotationConfigApplicationContext host = new AnnotationConfigApplicationContext(HostBeans.class);
      XmlWebApplicationContext plugin = new XmlWebApplicationContext();
      plugin.setParent(host);
      plugin.setClassLoader(PluginHost.class.getClassLoader());
      plugin.setConfigLocation("classpath:META-INF/spring/bundle-context.xml");

      String port = System.getenv("PORT");
      Tomcat tomcat = new Tomcat();
      tomcat.setBaseDir(Node.file("tomcat").getAbsolutePath());
      tomcat.setPort(port == null || port.isEmpty() ? 8080 : Integer.parseInt(port));
      tomcat.getConnector();
      Context context = tomcat.addContext("", null);
      Tomcat.addServlet(context, "plugin", new DispatcherServlet(plugin)).setLoadOnStartup(1);
      context.addServletMappingDecoded("/", "plugin");
      tomcat.start();
      System.out.println("Serving the plug-in on port " + tomcat.getConnector().getLocalPort() + ", node data in " + Node.dir());
      tomcat.getServer().await();
   }
}

package com.vmware.certificates.client.vecs;

import com.vmware.af.VmAfClient;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.io.StreamUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.conn.util.InetAddressUtils;

public class VecsUtil {

   private static final Log _logger = LogFactory.getLog(VecsUtil.class);
   private static final String VMWARE_CIS_HOME = "VMWARE_CIS_HOME";
   private static final String BEGIN_CERT = "-----BEGIN CERTIFICATE-----";
   private static final String END_CERT = "-----END CERTIFICATE-----";
   private static final String WINDOWS = "windows";
   private static final String WINDOWS_DIR_CLI_PATH_FROM_HOME = "\\vmafdd\\dir-cli.exe";
   private static final String WINDOWS_VECS_CLI_PATH_FROM_HOME = "\\vmafdd\\vecs-cli.exe";
   private static final String LINUX_DIR_CLI_PATH = "/usr/lib/vmware-vmafd/bin/dir-cli";
   private static final String LINUX_VECS_CLI_PATH = "/usr/lib/vmware-vmafd/bin/vecs-cli";
   /**
    * Read once at class load; on Windows a missing variable leaves null, which is then joined into
    * the tool paths as the text "null".
    */
   private static final String VMWARE_CIS_HOME_PATH = System.getenv(VMWARE_CIS_HOME);
   private static final String LOCALHOST = "localhost";
   private static final String WINDOWS_TMP_DIR = "TMP";
   private static final String LINUX_TMP_DIR = "/tmp";

   /**
    * These are the SAN type tags that getSubjectAlternativeNames uses for dNSName and iPAddress
    * entries.
    */
   private static final int DNS_NAME = 2;
   private static final int IP_ADDRESS = 7;

   /**
    * Decided once at class load from the JVM's os.name property; every CLI path choice below
    * depends on it.
    */
   private static final boolean isWindows = System.getProperty("os.name").toLowerCase().contains("windows");

   public static String getDirCliPath() {
      if (isWindows) {
         return VMWARE_CIS_HOME_PATH + WINDOWS_DIR_CLI_PATH_FROM_HOME;
      }
      return LINUX_DIR_CLI_PATH;
   }

   public static String getExecutableDirCliPath() {
      if (isWindows) {
         // Taken care of white spaces in path
         return "\"" + VMWARE_CIS_HOME_PATH + WINDOWS_DIR_CLI_PATH_FROM_HOME + "\"";
      }
      return LINUX_DIR_CLI_PATH;
   }

   public static String getVecsCliPath() {
      if (isWindows) {
         return VMWARE_CIS_HOME_PATH + WINDOWS_VECS_CLI_PATH_FROM_HOME;
      }
      return LINUX_VECS_CLI_PATH;
   }

   public static String getExecutableVecsCliPath() {
      if (isWindows) {
         // Taken care of white spaces in path
         return "\"" +VMWARE_CIS_HOME_PATH + WINDOWS_VECS_CLI_PATH_FROM_HOME +"\"";
      }
      return LINUX_VECS_CLI_PATH;
   }

   /**
    *
    * @param inputStream the stream to read
    * @return Get string representation for an input stream
    * @throws IOException
    */
   public static String getStreamData(InputStream inputStream) throws IOException {

      try (BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));) {
         StringBuilder out = new StringBuilder();
         String line;
         while ((line = reader.readLine()) != null) {
            // Lines are rejoined with the platform separator, which getServicesList later splits
            // on; each line is also logged at info level.
            out.append(line + System.lineSeparator());
            _logger.info(line);
         }
         return out.toString();
      }
   }

   /**
    * This method is used to check the validity of a file
    * @param filePath
    * @return
    */
   public static boolean checkFileValidity(String filePath) {
      // Verify that the file exists.
      try {
         File f = new File(filePath);
         // A missing path and a directory are both reported as not found.
         if (!(f.exists() && !f.isDirectory())) {
            _logger.error("File not found " + filePath);
            return false;
         }

         // Verify that the file's executable.
         if (f.canExecute()) {
            return true;
         } else {
            _logger.error("File is not executable: " + filePath);
            return false;
         }
      } catch (Exception ex) {
         _logger.error("Error checking file" + filePath);
         return false;
      }
   }

   /**
    * De-couples creating and starting a new process together. Runs the given
    * command on the underlying CLI.
    * 
    * @param command
    *           the command to run
    *
    * @return if the command was run successfully
    */
   public static boolean runCommand(String[] command, String password) {
      String error = null;
      try {
         // The password is not placed on the command line; the CLI reads it from standard input,
         // which is closed at once so the tool sees end of input.
         Process process = Runtime.getRuntime().exec(command);
         try(OutputStream out = process.getOutputStream();) {
            out.write(password.getBytes());
         }
         // Only stderr is drained; a tool writing a lot to stdout could fill the pipe before
         // waitFor returns.
         error = getStreamData(process.getErrorStream());

         int exitVal = process.waitFor();

         // Only positive exit codes count as failure; a negative code is treated as success.
         if (exitVal > 0) {
            _logger.error("Command could not be run successfully. Returned exit value " + exitVal);
            _logger.error(error);
            return false;
         }
      } catch (Exception ex) {
         _logger.error("Command could not be run successfully", ex);
         return false;
      }
      return true;
   }

   /**
    * De-couples creating and starting a new process together. Runs the given
    * command on the underlying CLI.
    * 
    * @param command
    *           the command to run and tells whether the command is sent with a
    *           user name and password parameters
    * @return output of the command
    */
   public static String runCommandAndGetOutput(String[] command, String password) {
      String output = null;
      String error = null;
      try {
         Process process = Runtime.getRuntime().exec(command);
         try(OutputStream out = process.getOutputStream();) {
            out.write(password.getBytes());
         }
         // stdout is read fully before stderr; a tool that writes a lot to stderr first could fill
         // that pipe while stdout is still being read.
         output = getStreamData(process.getInputStream());
         error = getStreamData(process.getErrorStream());

         int exitVal = process.waitFor();

         // A positive exit code yields null, not an exception, so callers must handle a null
         // result.
         if (exitVal > 0) {
            _logger.error("Command could not be run successfully. Returned exit value " + exitVal);
            _logger.error(error);
            return null;
         }
      } catch (Exception ex) {
         _logger.error("Command could not be run successfully", ex);
         // Any launch or read failure is turned into IllegalArgumentException, which
         // getServicesList catches and rethrows.
         throw new IllegalArgumentException(ex);
      }
      return output;
   }

   /**
    * This method is used to run dir-cli service list command, and typically run on the
    * same system on which vmidentity service is installed.
    * @param userName
    * @param password
    * @return
    */
   public static List<String> getServicesList(String userName, String password) {
      List<String> servicesList = new ArrayList<>();
      try {
         boolean validationResult = checkFileValidity(getDirCliPath());
         if (!validationResult) {
            _logger.error("Cannot get services list. Dir-cli not found.");
            return Collections.emptyList();
         }
         String[] command = { getExecutableDirCliPath(), "service", "list", "--login", userName, "--password" };
         _logger.info("Running: " + String.join(" ", command));
         String services = runCommandAndGetOutput(command, password);
         // A null output means the command failed, which is reported like a failed run.
         if (services == null) {
            throw new IllegalArgumentException("dir-cli service list failed");
         }
         String[] split = services.split(System.lineSeparator());
         for (String service : split) {
            // Keeps lines of the form "N. name" or "N name" and returns the text after the number;
            // lines without a leading number are skipped.
            Pattern servicePattern = Pattern.compile("(^\\d+\\s*[\\.]?\\s*)(.*)");
            Matcher m = servicePattern.matcher(service);
            if (m.find()) {
               String serviceName = m.group(2);
               servicesList.add(serviceName.trim());
            }
         }
      } catch (IndexOutOfBoundsException e) {
         _logger.error("Error in splitting and getting service names. ");
         throw e;
      } catch (IllegalArgumentException e) {
         // Catch any exception in running the command, retrieving stream data etc.
         _logger.error("Error in getting services.");
         throw e;
      }
      return servicesList;
   }

   /**
    * This method is used to write certs in a chain to a temporary file.
    * @param certificateChain
    * @param file
    * @return
    */
   public static boolean writeCertificateToFile(X509Certificate[] certificateChain, File file) {
      
      FileWriter fileWriter = null;
      BufferedWriter writer = null;

      try {
         String certContent = "";
         // An existing file is overwritten; certificates are written in chain order.
         fileWriter = new FileWriter(file.getAbsoluteFile());
         writer = new BufferedWriter(fileWriter);
         for (int i = 0; i < certificateChain.length; i++) {
            writer.write(BEGIN_CERT);
            certContent = CertificateUtil.convertToPem(certificateChain[i]);
            // Trimmed so no stray whitespace sits between the Base64 body and the END line; the
            // body is written as one unwrapped line.
            certContent = certContent.trim();
            writer.newLine();
            writer.write(certContent);
            writer.newLine();
            writer.write(END_CERT);
            // No newline after the last END line, so the file ends right after the final
            // certificate.
            if (i < certificateChain.length - 1) {
               writer.newLine();
            }
         }
         writer.flush();
      } catch (IOException e) {
         _logger.error("Error writing to file: " + file.getAbsolutePath(), e);
         return false;
      } catch (CertificateEncodingException e) {
         _logger.error("Certificate is not of proper format. Error converting X509Certificate to String", e);
         return false;
      } finally {
         // Closing the buffered writer also closes the FileWriter it wraps.
         StreamUtil.close(writer);
      }
      return true;
   }

   public static String getFqdn(String server) {
      try {
         // Any name other than "localhost" is returned untrimmed and unchanged; only localhost is
         // resolved to the node's PNID.
         if (!server.trim().equalsIgnoreCase(LOCALHOST)) {
            return server;
         }
         VmAfClient vmAfClient = new VmAfClient("localhost");
         return vmAfClient.getPNID();
      } catch (Exception e) {
         _logger.error("Error in getting FQDN for localhost.");
         // Any failure, including a null server, is reported as an FQDN lookup error.
         throw new RuntimeException("Error in getting FQDN for localhost.");
      }
   }

   public static String getDomainController() {
      try {
         VmAfClient vmAfClient = new VmAfClient("localhost");
         return vmAfClient.getDomainController();
      } catch (Exception e) {
         _logger.error("Error in getting DC");
         throw new RuntimeException("Error in getting DomainController");
      }
   }

   /**
    * This method is used to run dir-cli update command to update certificates in services hosted on the system, typically
    * on the system on which vmidentity service is running.
    * @param hostId
    * @param server
    * @param alias
    * @param userName
    * @param password
    * @param certificateFilePath
    * @return
    */
   public static boolean updateService(String hostId, String server, String store, String alias, String userName, String password,
         String certificateFilePath) {
      
      boolean validationResult = checkFileValidity(getDirCliPath());
      if (!validationResult) {
         _logger.error("Cannot get services list. Dir-cli not found.");
         return false;
      }
      // Returns null when the listing lacks "alias-hostId", and the update is then skipped.
      String service = findService(hostId, server, alias, userName, password);
      if (StringUtil.isNullOrEmpty(service)) {
         _logger.error("Cannot find service that starts with " + alias);
         return false;
      }
      String[] command = new String[] {getExecutableDirCliPath(), "service", "update", "--name", service, "--cert", certificateFilePath, "--login", userName, "--password"};
      _logger.info("Running: " + String.join(" ", command));
      return runCommand(command, password);
   }

   /**
    * This method is used to find a match of the service name based on the list of services, 
    * hosted on the system, typically on the system running vmidentity service,
    * using dir-cli service list command. The service named alias-hostId is looked for.
    * @param hostId
    * @param server
    * @param alias
    * @param username
    * @param password
    * @return
    */
   private static String findService(String hostId, String server, String alias, String username, String password) {
      // First find service name from alias and hostId of the service
      String serviceName = alias + "-" + hostId.trim();
      _logger.info("Found service name: " + serviceName);
      try {
         boolean isServiceExists = false;
         List<String> services = getServicesList(username, password);
         for (String service : services) {
            // Matching ignores case and surrounding whitespace, but the name returned is the one
            // built here, not the listed spelling.
            if (service.trim().equalsIgnoreCase(serviceName.trim())) {
               _logger.info("Matching service found: " + service);
               isServiceExists = true;
               break;
            }
         }
         // Service name does not exist. 
         if (!isServiceExists) {
            serviceName = null;
         }
      } catch (Exception e) {
         // When listing fails no service is confirmed, so updateService does not try the update.
         _logger.error("Matching service not found.");
         serviceName = null;
      }
      return serviceName;
   }

   /**
    * This method is used to get SubjectAlternativeNames from an X509 certificate.
    * @param cert certificate holding the SubjectAlternativeNames.
    * @return the DNS names and IP addresses present in the certificate's
    * SubjectAlternativeNames.
    */
   public static List<String> getSubjectAlternativeNames(X509Certificate cert)
      throws CertificateParsingException
   {
      Collection<List<?>> subjectAlternateNames = null;
      try {
          subjectAlternateNames = cert.getSubjectAlternativeNames();
      }
      catch (CertificateParsingException e) {
         _logger.error("Error in getting certificate SAN", e);
         throw e;
      }
      if (subjectAlternateNames == null) {
          return Collections.emptyList();
      }

      List<String> alternateNames = new ArrayList<>();
      for (List<?> alternateName : subjectAlternateNames) {
          // Each SAN entry is a pair of type tag and value; entries of any other shape are
          // skipped.
          if (alternateName == null || alternateName.size() != 2) {
              continue;
          }

          try {
              Integer keyObject = (Integer) alternateName.get(0);
              int key = keyObject.intValue();

              Object valueObject = alternateName.get(1);
              // Entries whose value is not a String, such as raw byte encodings, are skipped with
              // a warning.
              if (valueObject == null || !(valueObject instanceof String)) {
                  _logger.warn("Unexpected value type " + valueObject + " for SSL certificate " + cert);
                  continue;
              }

              String value = (String) valueObject;
              // Only DNS names and IP addresses are kept; e-mail, URI and other types are dropped.
              if (VecsUtil.DNS_NAME == key || VecsUtil.IP_ADDRESS == key) {
                  alternateNames.add(value);
              }
          } catch (ClassCastException e) {
              _logger.warn("Error in casting a SAN. Will continue to iterate other SAN values", e);
              continue;
          }
      }
      return alternateNames;
   }
   
   /**
    * This method is used to run dir-cli trustedcert publish command to publish a trusted root certificate, typically
    * on the system on which vmidentity service is running.
    * @param certificate
    * @param certificateFilePath
    * @param userName
    * @param password
    * @param isChain
    * @return
    */
   public static boolean publishTrustedRootCertificate(byte[] certificate, String certificateFilePath,
         String userName, String password, boolean isChain) {
      
      boolean validationResult = checkFileValidity(getDirCliPath());
      if (!validationResult) {
         _logger.error("Cannot get services list. Dir-cli not found.");
         return false;
      }
      ArrayList<String> commandList = new ArrayList<>();
      // The "--chain" flag is inserted before "--cert"; the argument order is otherwise the same
      // in both forms.
      if (isChain) {
         commandList.addAll(Arrays.asList(getExecutableDirCliPath(), "trustedcert", "publish", "--chain", "--cert" , certificateFilePath, "--login", userName, "--password"));
      } else {
         commandList.addAll(Arrays.asList(getExecutableDirCliPath(), "trustedcert", "publish", "--cert" , certificateFilePath, "--login", userName, "--password"));
      }
      String[] command = commandList.toArray(new String[0]);
      _logger.info("Running: " + String.join(" ", command));
      return runCommand(command, password);
   }
   
   /**
    * This method is used to run vecs-cli force-refresh command to update the certificate in a Solution User or Machine Store.
    * @param server
    * @param userName
    * @param password
    * @return
    */
   public static boolean refreshVmDir(String server, String userName, String password) {
      
      boolean validationResult = checkFileValidity(getVecsCliPath());
      if (!validationResult) {
         _logger.error("vecs-cli not found.");
         return false;
      }
      
      // The password is sent on stdin by runCommand rather than as an argument.
      String[] command = new String[] {getExecutableVecsCliPath(), "force-refresh", "--server", server, "--upn", userName};
      _logger.info("Running: " + String.join(" ", command));
      return runCommand(command, password);
   }
   
   /**
    * This method is used to check whether the given input is an Ip-address or not.
    * @param ipAddress
    * @return
    */
   public static boolean isIpAddress(String ipAddress) {
      boolean matches = false;
      // Check for IPv4, IPv6 or IPv4-mapped IPv6 address
      if (InetAddressUtils.isIPv4Address(ipAddress) || InetAddressUtils.isIPv6Address(ipAddress) || InetAddressUtils.isIPv4MappedIPv64Address(ipAddress)) {
         matches = true;
      }
      return matches;
   }
   
   public static File getTempFile(String preffix, String suffix) {
      File file = null;
      try {
         file = File.createTempFile(preffix, suffix);
         // Remove the file when the JVM exits
         file.deleteOnExit();
      } catch(IOException e) {
         _logger.error("IO Error when creating temp file", e);
      }catch (IllegalArgumentException e) {
         _logger.error("File preffix contains fewer than three characters", e);
      }
      return file;
   }
   
}

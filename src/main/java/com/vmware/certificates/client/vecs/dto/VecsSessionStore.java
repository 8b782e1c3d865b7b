package com.vmware.certificates.client.vecs.dto;

/**
 * The node and credentials of a VECS login, kept in the HTTP session between requests.
 */
public class VecsSessionStore {
   /**
    * The fields are not final so that reset() can clear them. After reset, every getter returns
    * null.
    */
   private String userName;
   private String password;
   private String server;

   public VecsSessionStore(String userName, String password, String server) {
      this.userName = userName;
      this.password = password;
      this.server = server;
   }

   public String getUserName() {
      return userName;
   }

   public String getPassword() {
      return password;
   }

   public String getServer() {
      return server;
   }

   /**
    * Clears the credentials, so a reference kept elsewhere no longer holds them.
    */
   public void reset() {
      this.userName = null;
      this.password = null;
      this.server = null;
   }
}

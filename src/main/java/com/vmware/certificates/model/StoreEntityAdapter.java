package com.vmware.certificates.model;

import com.vmware.vise.vim.security.certificates.X509Spec;

import java.util.List;

/**
 * A certificate entry from the management API, shaped like VecsEntryDto so the same client shows
 * both.
 */
@SuppressWarnings("javadoc")
public class StoreEntityAdapter {
   public String alias;
   public String store;
   /**
    * CertificateHelper.getCertificateChain leaves this null, and chainToVecsEntry leaves store
    * null.
    */
   public String type;
   public List<X509Spec> certificateChain;
}

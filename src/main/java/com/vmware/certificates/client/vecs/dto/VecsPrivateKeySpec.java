package com.vmware.certificates.client.vecs.dto;

import com.vmware.vim.binding.impl.vmodl.DataObjectImpl;
import com.vmware.vise.core.model.data;

/**
 * DataObject is used to represent private key and certificate chain in VECS entry.
 * It also contains server, store and alias fields to identify certificate uniquely.
 */
@data
public class VecsPrivateKeySpec extends DataObjectImpl {
   public String server;
   public String store;
   public String alias;
   /**
    * Certificate, key and password are held as raw values in a data object, so anything that
    * serializes or logs it exposes the key material.
    */
   public byte[] certificate;
   public byte[] key;
   public String keyPassword;
   public boolean autoRefresh;

}

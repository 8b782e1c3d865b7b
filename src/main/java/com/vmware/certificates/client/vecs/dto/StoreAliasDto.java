package com.vmware.certificates.client.vecs.dto;

import com.vmware.vise.core.model.data;

/**
 * DataObject used to represent store and alias pair which was not getting renewed properly when
 * renew all was performed.
 */
@data
public class StoreAliasDto {
   public String store;
   public String alias;

   /**
    * Stores the pair as given, with no null check; either value may be null.
    */
   public StoreAliasDto(String store, String alias) {
      this.store = store;
      this.alias = alias;
   }
}

package com.vmware.certificates.client.vecs.dto;

import com.vmware.vise.core.model.data;

import java.util.ArrayList;
import java.util.List;

/**
 * DataObject is used to signal status of performing renew all operation with
 * message from server side to client side.
 */
@data
public class RenewAllStatusDto {
   public boolean isRenewSuccessful;
   public List<StoreAliasDto> failedStores = new ArrayList<StoreAliasDto>();
   public int failedCount = 0;
   
   public RenewAllStatusDto() {
   }

   public void setRenewSuccessful(boolean isRenewSuccessful) {
      this.isRenewSuccessful = isRenewSuccessful;
   }

   /**
    * Keeps failedCount equal to failedStores.size() only when entries are added here, since both
    * fields are public and can be changed directly.
    */
   public void addStoreEntry(StoreAliasDto storeAlias) {
      failedStores.add(storeAlias);
      failedCount++;
   }
}

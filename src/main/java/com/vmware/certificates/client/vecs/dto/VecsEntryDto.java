/*
 * Copies a VECS entry into a flat data object for the client. Each X509Certificate in its chain
 * becomes an X509Spec, its CRL becomes an X509CrlSpec, and the entry is tagged with the name of
 * the store it came from.
 */
package com.vmware.certificates.client.vecs.dto;

import com.vmware.identity.vecs.VecsEntry;
import com.vmware.identity.vecs.VecsEntryType;
import com.vmware.vise.core.model.data;
import com.vmware.vise.vim.security.certificates.X509Spec;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * DataObject is used to represent single VECS entry
 */
@data
public class VecsEntryDto {
   public String alias;
   public Date date;
   public VecsEntryType type;
   public List<X509Spec> certificateChain;
   public X509CrlSpec crl;
   public String store;

   /**
    * With a null entry every field stays null, the chain included. Otherwise certificateChain is
    * always a list, which is empty when the entry has no chain.
    */
   public VecsEntryDto(VecsEntry vecsEntry, String storeName) {
      if (vecsEntry != null) {
         this.alias = vecsEntry.alias;
         this.date = vecsEntry.date;
         this.type = vecsEntry.entryType;
         this.store = storeName;
         // Create the list of X509Spec from certificate chain
         certificateChain = new ArrayList<X509Spec>();
         if (vecsEntry.certificateChain != null) {
            for (X509Certificate cert : vecsEntry.certificateChain) {
               X509Spec spec = new X509Spec(cert);
               certificateChain.add(spec);
            }
         }

         // Create X509CrlSpec from the CRL
         if (vecsEntry.crl != null) {
            // crl stays null for entries without a CRL; X509CrlSpec copies the CRL's fields and
            // its revoked entries.
            crl = new X509CrlSpec(vecsEntry.crl);
         }
      }
   }
   
}

/*
 * Manages certificates held in VECS stores on a local or remote node: listing stores and entries;
 * reading, adding and deleting entries; and the renew, replace, restore and trusted-root
 * operations built on them. Each store operation goes through getVecsStoreFactory, which picks the
 * IPC factory for a null server and a domain-authenticated factory otherwise, then opens the
 * store, acts on it, and closes it in a finally block. Renew and replace first copy the current
 * entry into a backup store under a prefixed alias, then delete and re-add the entry, and call
 * restoreCertificate to put the backup back if a later step fails. After a change, machine SSL
 * certificates have their old trust anchor swapped for the new one in the lookup service, while
 * other stores are pushed through VecsUtil.updateService using the node's host ID read from the
 * lookup service.
 */
package com.vmware.certificates.client.vecs;

import com.vmware.certificate.Request;
import com.vmware.certificates.client.vmca.VmcaManager;
import com.vmware.identity.vecs.VMwareEndpointCertificateStore;
import com.vmware.identity.vecs.VecsEntry;
import com.vmware.identity.vecs.VecsEntryEnumeration;
import com.vmware.identity.vecs.VecsEntryInfoLevel;
import com.vmware.identity.vecs.VecsStoreFactory;
import com.vmware.vim.binding.lookup.ServiceRegistration;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.vim.lookup.LookupService;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implements the functions needed to interact with VECS,
 * create/get/update/delete certificates and stores
 */
public class CertificateService {

    private static final Log _logger = LogFactory.getLog(CertificateService.class);
    /**
     * Created once in the constructor over local IPC; getVecsStoreFactory returns it whenever the
     * server argument is null, so every local call shares this one factory.
     */
    private final VecsStoreFactory _localVecsStoreFactory;
    /**
     * Used only by renewCertificate to issue the new certificate and key.
     */
    private final VmcaManager vmcaManager;
    /**
     * Source of the registrations read by getNodes and getHostId, and the target of the trust
     * anchor swap after a machine SSL certificate changes.
     */
    private final LookupService lookupService;

    //Product ID of CIS service
    private static final String CIS_PRODUCT_ID = "com.vmware.cis";
    /**
     * Service attribute key whose value getHostId returns; renew and replace pass that value to
     * updateService for non-machine stores, and renew also puts it into the org unit as mID-
     * followed by the value.
     */
    private static final String EP_ATTR_HOST_ID = "com.vmware.cis.cm.HostId";

    /**
     * Store name passed to the chain validation in addTrustedRootCertificate; no entry is written
     * to a store of this name directly here.
     */
    private static final String TRUSTED_ROOTS_STORE = "TRUSTED_ROOTS";
    /**
     * Compared case-insensitively against the store argument to choose the machine SSL path:
     * hostname as CN, no host ID lookup before renewal, and a lookup service update instead of
     * updateService.
     */
    private static final String MACHINE_CERT_STORE = "MACHINE_SSL_CERT";
    /**
     * Holds one backup per alias; backupCertificate creates it the first time it is missing from
     * the store list.
     */
    private static final String BACKUP_STORE = "BACKUP_STORE_H5C";
    /**
     * Prepended to the alias to form the backup alias, so an entry with alias foo is backed up as
     * bkpfoo, and a later backup of the same alias replaces that one.
     */
    private static final String BACKUP_PREFIX = "bkp";
    private static final String LOCALHOST = "localhost";
    /**
     * Suffix of every temporary certificate file created through VecsUtil.getTempFile in this
     * class.
     */
    private static final String CERT_EXTENSTION = ".crt";
    /**
     * Base name of the temporary file in addTrustedRootCertificate, which has no alias to name the
     * file after.
     */
    private static final String TMP_CERT_FILE = "h5ctempcert";
    /**
     * Key size, in bits, passed to VMCA when renewCertificate requests a new certificate.
     */
    private static final int DEFAULT_KEY_SIZE = 2048;
    //request new certificated to be used for all purposes
    private static final int DEFAULT_KEY_USAGE = 7;
    //request new certificated to be used for TLS server
    private static final int DEFAULT_KEY_USAGE_MACHINE_SSL = 21;

    /**
     * The VMCA manager and lookup service are only stored, while the local IPC factory is built
     * here, so it exists before any call whether or not a server is later given.
     */
    public CertificateService(VmcaManager vmcaManager, LookupService lookupService) {
        _localVecsStoreFactory = VecsStoreFactory.getVecsStoreFactoryViaIPC();
        this.vmcaManager = vmcaManager;
        this.lookupService = lookupService;
    }

    /***
     * Check to see the passed credentials are valid
     * @param server
     * @param userName
     * @param password
     * @return
     */
    public boolean isValidCredentials(final String server, final String userName, final String password) {
        // Validation works by side effect: any exception from either check, including the one
        // thrown below for an empty services list, is logged and turned into false.
        try {
            VecsStoreFactory vecsStoreFactory = getVecsStoreFactory(server, userName, password);

            // check if user can enumerate store
            vecsStoreFactory.enumCertStores();

            // if user is not administrator and does not have privileges to call EnumerateCertStores() it should not
            // be able to call enum services list
            List<String> servicesList = VecsUtil.getServicesList(userName, password);
            // An empty list counts as failure even when store enumeration worked; the exception
            // thrown here is caught just below.
            if (servicesList.size() == 0) {
                throw new RuntimeException("Could not found the Services for the user, user might not have valid permissions.");
            }
        } catch (Exception ex) {
            _logger.error("Error validating user. ", ex);
            return false;
        }

        _logger.info("User: " + userName + " successfully validated.");

        return true;
    }

    /**
     * Check to see if the server passed is a valid node
     * @param server
     * @return
     */
    public boolean isValidNode(final String server) {
        // Both sides are lowercased, since getNodes lowercases every registered host, so the match
        // is case-insensitive; the lookup service is queried again on each call.
        String serverPnid = VecsUtil.getFqdn(server).toLowerCase();
        return getNodes().contains(serverPnid);
    }

    /***
     * Fetches the list of VECS stores for the given server
     * @param server
     * @param userName
     * @param password
     * @return
     */
    public List<String> getStoreList(final String server, final String userName, final String password) {
        _logger.info("Getting list of stores in: " + server);
        try {
            VecsStoreFactory vecsStoreFactory = getVecsStoreFactory(server, userName, password);

            // The list comes straight from the factory; on failure an immutable empty list is
            // returned, so callers cannot tell an error from a server with no stores.
            List<String> stores = vecsStoreFactory.enumCertStores();
            return stores;
        } catch (Exception ex) {
            _logger.error("Error creating VecsStoreFactory " + ex);
            return Collections.emptyList();
        }
    }

    /***
     * Fetches only the solution user stores from the list of VECS stores
     * for the given server
     * @param server
     * @param userName
     * @param password
     * @return
     */
    public List<String> getSolutionUserStores(final String server, final String userName, final String password) {
        _logger.info("Getting all solution user stores on " + server);
        try {
            _logger.info("Get list of services from dir-cli");
            // Services are listed with the credentials only; the server argument is used just for
            // the store list.
            List<String> servicesList = VecsUtil.getServicesList(userName, password);
            // Copied into a new ArrayList before iteration; when getStoreList fails it is empty,
            // and so is the result.
            List<String> storesList = new ArrayList<>(getStoreList(server, userName, password));
            List<String> solutionUserStores = new ArrayList<>();
            _logger.info("Matching services to stores to get only solution users.");
            // go through each store and match with a service
            for (String store : storesList) {
                for (String service : servicesList) {
                    // if names are same it is a solution user
                    if (service.contains(store)) {
                        solutionUserStores.add(store);
                        break;
                    }
                }
            }
            return solutionUserStores;
        } catch (Exception ex) {
            _logger.error("Error creating VecsStoreFactory", ex);
            return Collections.emptyList();
        }
    }

    /***
     * Fetches the VECS entry with the passed alias for the passed store on
     * the passed server
     * @param storeName
     * @param alias
     * @param infoLevel
     * @param server
     * @param userName
     * @param password
     * @return
     */
    public VecsEntry getEntryByAlias(final String storeName, final String alias,
                                     final VecsEntryInfoLevel infoLevel, final String server, final String userName, final String password) {
        // Stays null on any failure, so a null return means the alias is missing or the store
        // could not be read; unlike getKeyByAlias, this method does not rethrow exceptions.
        VecsEntry entry = null;
        VMwareEndpointCertificateStore certificateStore = null;
        try {
            // getCertificateStore only returns a handle; openStore must be called before any entry
            // access, and the finally block closes the store whether the read worked or not.
            certificateStore = getCertificateStore(storeName, server, userName, password);
            _logger.info("Getting the cert requested: " + alias + " from " + storeName);
            certificateStore.openStore();
            entry = certificateStore.getEntryByAlias(alias, infoLevel);
        } catch (Exception e) {
            _logger.error("Error getting entry with alias: " + alias + " for store " + storeName, e);
            return entry;
        } finally {
            // The null check covers a failure while getting the store, when there is nothing to
            // close.
            if (certificateStore != null) {
                certificateStore.closeStore();
            }
        }

        return entry;
    }

    /***
     * Fetches the VECS private key with the passed alias for the passed store on
     * the passed server
     * @param storeName
     * @param alias
     * @param server
     * @param userName
     * @param password
     * @return
     */
    public PrivateKey getKeyByAlias(final String storeName, final String alias, final String server, final String userName, final String password) {
        PrivateKey key = null;
        VMwareEndpointCertificateStore certificateStore = null;
        try {
            certificateStore = getCertificateStore(storeName, server, userName, password);
            _logger.info("Getting the key requested: " + alias + " from " + storeName);
            certificateStore.openStore();
            // The caller's login password doubles as the key password, and the result is cast to
            // PrivateKey.
            key = (PrivateKey) certificateStore.getKeyByAlias(alias, password.toCharArray());
        } catch (Exception e) {
            _logger.error("Error getting key with alias: " + alias + " for store " + storeName, e);
            // Failures are rethrown as RuntimeException, which is how backupCertificate and
            // restoreCertificate detect an unreadable or missing key.
            throw new RuntimeException("Error getting key with alias: " + alias + " for store " + storeName, e);
        } finally {
            if (certificateStore != null) {
                certificateStore.closeStore();
            }
        }

        return key;
    }

    /***
     * Enumerates all the entries for the passed store on
     * the passed server
     * @param storeName
     * @param level
     * @param server
     * @param userName
     * @param password
     * @return
     */
    public List<VecsEntry> enumerateEntries(final String storeName, final VecsEntryInfoLevel level, final String server, final String userName, final String password) {
        // On an error part-way through, the entries read so far are returned, so an empty or short
        // list does not prove the store is empty.
        List<VecsEntry> entriesList = new ArrayList<>();
        VMwareEndpointCertificateStore certificateStore = null;
        try {
            certificateStore = getCertificateStore(storeName, server, userName, password);
            certificateStore.openStore();
            _logger.info("enumerating store " + storeName);
            VecsEntryEnumeration enumeration = certificateStore.enumerateEntries(level);
            while (enumeration.hasMoreElements()) {
                entriesList.add(enumeration.nextElement());
            }
        } catch (Exception e) {
            _logger.error("Error enumerating entries for store" + storeName, e);
            return entriesList;
        } finally {
            if (certificateStore != null) {
                certificateStore.closeStore();
            }
        }

        return entriesList;
    }

    /***
     * Deletes the certificate with the passed alias from the passed store
     * on the passed server
     * @param alias
     * @param storeName
     * @param serverName
     * @param userName
     * @param password
     * @return
     */
    public boolean deleteEntryByAlias(final String alias, final String storeName,
                                      final String serverName, final String userName, final String password) {
        VMwareEndpointCertificateStore certificateStore = null;
        try {
            certificateStore = getCertificateStore(storeName, serverName, userName, password);
            certificateStore.openStore();
            certificateStore.deleteEntryByAlias(alias);
        } catch (Exception e) {
            _logger.error("Error deleting entry with alias : " + alias + " for store " + storeName, e);
            // Returns false instead of throwing; renew, replace and restore check this flag before
            // adding a replacement entry.
            return false;
        } finally {
            if (certificateStore != null) {
                certificateStore.closeStore();
            }
        }

        return true;
    }

    /***
     * Add an entry to the passed store on the passed server with the
     * passed alias, certificate chain and private key
     * @param storeName
     * @param alias
     * @param certChain
     * @param key
     * @param keyPassword
     * @param autoRefresh
     * @param serverName
     * @param userName
     * @param password
     */
    public void addPrivateKeyEntry(String storeName, String alias,
                                   X509Certificate[] certChain, PrivateKey key, char[] keyPassword,
                                   boolean autoRefresh, final String serverName, final String userName, final String password) {
        VMwareEndpointCertificateStore certificateStore = null;
        try {
            certificateStore = getCertificateStore(storeName, serverName, userName, password);
            certificateStore.openStore();
            // autoRefresh and keyPassword are passed through unchanged; every caller in this class
            // passes false and null.
            certificateStore.addPrivateKeyEntry(alias, certChain, key, keyPassword, autoRefresh);
        } catch (CertificateEncodingException e) {
            _logger.error("Error reading certificate:" + storeName, e);
            throw new RuntimeException("Error reading certificate:" + storeName, e);
        } catch (UnsupportedEncodingException e) {
            _logger.error("Unsupported encoding:" + storeName, e);
            throw new RuntimeException("Unsupported encoding:" + storeName, e);
        } catch (Exception e) {
            _logger.error("Error adding a private key entry with alias: " + alias + " for store " + storeName, e);
            throw new RuntimeException("Error adding a private key entry with alias: " + alias + " for store " + storeName, e);
        } finally {
            if (certificateStore != null) {
                certificateStore.closeStore();
            }
        }
    }

    /***
     * Add an entry to the passed store on the passed server with the
     * passed alias, given certificate.
     * @param storeName
     * @param alias
     * @param cert
     * @param serverName
     * @param userName
     * @param password
     */
    public void addTrustedCertEntry(String storeName, String alias,
                                    X509Certificate cert, final String serverName, final String userName,
                                    final String password) {
        VMwareEndpointCertificateStore certificateStore = null;
        try {
            certificateStore = getCertificateStore(storeName, serverName, userName, password);
            certificateStore.openStore();
            // Adds a certificate without a private key; errors are rethrown as RuntimeException in
            // the same way as addPrivateKeyEntry.
            certificateStore.addTrustedCertEntry(alias, cert);
        } catch (CertificateEncodingException e) {
            _logger.error("Error reading certificate:" + storeName, e);
            throw new RuntimeException("Error reading certificate:" + storeName, e);
        } catch (Exception e) {
            _logger.error("Error adding a trusted certificate entry with alias: " + alias + " for store " + storeName, e);
            throw new RuntimeException("Error adding a trusted certificate entry with alias: " + alias + " for store " + storeName, e);
        } finally {
            if (certificateStore != null) {
                certificateStore.closeStore();
            }
        }
    }

    private VecsStoreFactory getVecsStoreFactory(final String server, final String userName, final String password) {
        // A null server means the local node and reuses the shared IPC factory; any other value
        // builds a new domain-authenticated factory from the credentials on each call.
        if (server == null) {
            return _localVecsStoreFactory;
        }
        return VecsStoreFactory.getVecsStoreFactoryViaDomainAuth(server, userName, password);
    }

    private void createCertStore(final String storeName, final String serverName, final String userName, final String password) {
        _logger.info("Creating new store: " + storeName + "on " + serverName);
        VMwareEndpointCertificateStore certificateStore = null;
        try {
            // Only the store is created; the handle that comes back is closed at once in finally,
            // and later calls reach the store again through getCertificateStore.
            certificateStore = getVecsStoreFactory(serverName, userName, password).createCertStore(storeName);
        } catch (Exception e) {
            _logger.error("Error creating a certificate for store " + storeName, e);
            throw new RuntimeException("Error creating a certificate for store " + storeName, e);
        } finally {
            if (certificateStore != null) {
                certificateStore.closeStore();
            }
        }
    }

    private VMwareEndpointCertificateStore getCertificateStore(final String storeName, final String server,
                                                               final String userName, final String password) {
        // Returns an unopened handle; callers open it and close it in finally.
        return getVecsStoreFactory(server, userName, password).getVecsStore(storeName);
    }

    private boolean backupCertificate(final String server, final String store, final String alias,
                                      final String userName, final String password) {

        _logger.info("Request to backup certificate. server: " + server + ", store: " + store + ", alias:" + alias);
        // getStoreList returns an empty list on failure, so a failed listing also leads to an
        // attempt to create the backup store, and a failed creation aborts the backup.
        if (!getStoreList(server, userName, password).contains(BACKUP_STORE)) {
            try {
                createCertStore(BACKUP_STORE, server, userName, password);
            } catch (Exception e) {
                _logger.error("Failed to create backup store: " + BACKUP_STORE);
                return false;
            }
        }

        _logger.info("Getting the certificate to back up.");
        VecsEntry vecsEntry = null;
        PrivateKey key = null;
        try {
            // getEntryByAlias returns null instead of throwing, so this catch is reached through
            // getKeyByAlias, which throws when the key cannot be read.
            vecsEntry = getEntryByAlias(store, alias, VecsEntryInfoLevel.ENTRY_INFO_LEVEL_2,
                    server, userName, password);
            key = getKeyByAlias(store, alias, server, userName, password);
        } catch (Exception e) {
            _logger.error("Failed to create entry.", e);
            return false;
        }

        _logger.info("Checking if a backup already exists.");
        VecsEntry backupEntry = null;
        // getEntryByAlias does not throw, so a missing backup shows up as null rather than through
        // this catch.
        try {
            backupEntry = getEntryByAlias(BACKUP_STORE, BACKUP_PREFIX + alias,
                    VecsEntryInfoLevel.ENTRY_INFO_LEVEL_2, server, userName, password);
        } catch (Exception e) {
            _logger.info("No backup exists already.");
        }

        // An older backup for the same alias is removed first, so the backup store keeps one
        // backup per alias; the delete result is not checked.
        if (backupEntry != null) {
            _logger.info("Backup exists. Delete backup.");
            deleteEntryByAlias(BACKUP_PREFIX + alias, BACKUP_STORE, server, userName, password);
        }

        try {
            _logger.info("Add new backup.");
            // The backup is written with a null key password and no auto refresh, the same way
            // restore, renew and replace write entries.
            char[] keyPassword = null;
            addPrivateKeyEntry(BACKUP_STORE, BACKUP_PREFIX + alias,
                    vecsEntry.certificateChain, key, keyPassword,
                    false, server, userName, password);
        } catch (Exception e) {
            _logger.error("Adding backup failed.", e);
            return false;
        }

        _logger.info("Certificate backup success.");
        return true;
    }

    public boolean restoreCertificate(final String server, final String store, final String alias,
                                      final String userName, final String password) {
        _logger.info("Request to restore certificate. server: " + server + ", store: " + store + ", alias:" + alias);

        VecsEntry backupEntry = null;
        PrivateKey key = null;
        try {
            _logger.info("Found the backup certificate to restore.");
            // Both the chain and the key come from the backup alias; getKeyByAlias throws when the
            // backup is absent, and that is what reaches the catch below.
            backupEntry = getEntryByAlias(BACKUP_STORE, BACKUP_PREFIX + alias,
                    VecsEntryInfoLevel.ENTRY_INFO_LEVEL_2, server, userName, password);
            key = getKeyByAlias(BACKUP_STORE, BACKUP_PREFIX + alias, server, userName, password);
        } catch (Exception e) {
            _logger.error("Backup for " + alias + " does not exist.", e);
            return false;
        }

        // A null entry or key means there is nothing to restore, and the original entry is left as
        // it is.
        if (backupEntry != null && key != null) {
            try {
                _logger.info("Delete original certificate.");
                // The original entry is deleted before the backup chain and key are written back
                // under the same alias.
                boolean isDeleteSuccesful = deleteEntryByAlias(alias, store, server, userName, password);

                // A failed delete stops the restore only while the alias is still there; after a
                // failed add it is already absent.
                if (!isDeleteSuccesful && getEntryByAlias(store, alias, VecsEntryInfoLevel.ENTRY_INFO_LEVEL_2,
                        server, userName, password) != null) {
                    _logger.error("Error in deleting certificate.");
                    return false;
                }

                char[] keyPassword = null;
                _logger.info("Add backup certificate to original store.");
                // The backup entry stays in the backup store after a restore; it is copied, not
                // moved.
                addPrivateKeyEntry(store, alias,
                        backupEntry.certificateChain, key, keyPassword,
                        false, server, userName, password);
            } catch (Exception e) {
                _logger.error("Error adding backup certificate back to original store: ", e);
                return false;
            }

            _logger.info("Added backup certificate to original store.");
        } else {
            _logger.info("No backup exits.");
            return false;
        }

        return true;
    }

    public boolean renewCertificate(final String server, final String store, final String alias,
                                    final String userName, final String password) {
        _logger.info("Request to renew certificate. server: " + server + ", store: " + store + ", alias:" + alias);

        // this is to be used while publishing
        String serverFqdn = VecsUtil.getFqdn(server);
        // Stays null for machine SSL stores, which never use a host ID in this method.
        String hostId = null;

        // Non-machine stores need a host ID for updateService and the org unit; if the lookup
        // service has no match for the FQDN, renewal stops before anything is backed up or
        // changed.
        if (!store.equalsIgnoreCase(MACHINE_CERT_STORE)) {
            hostId = getHostId(serverFqdn);
            if (hostId == null) {
                return false;
            }
        }

        // The backup is taken before any change, so restoreCertificate has something to put back
        // if a later step fails.
        boolean isBackupSuccess = backupCertificate(server, store, alias, userName, password);
        if (!isBackupSuccess) {
            _logger.error("Failed to back up certificate. Failing to renew.");
            return false;
        }

        // Created up front but written only in the non-machine branch, where the new chain is
        // handed to updateService through the file's path.
        File tempFile = VecsUtil.getTempFile(alias, CERT_EXTENSTION);
        if (tempFile == null) {
            _logger.error("Failed to create temp file");
            return false;
        }

        _logger.info("Building certificate information");

        Request certRequest = new Request();

        // country is hard coded as it is not part of the user input
        certRequest.setCountry("US");
        // Same lookup as serverFqdn above; an empty result aborts after the backup but before any
        // change to the store.
        String hostName = VecsUtil.getFqdn(server);
        if (StringUtil.isNullOrEmpty(hostName)) {
            _logger.error("Hostname is empty.");
            return false;
        }

        // Example: for store MACHINE_SSL_CERT on host h1, the CN and DNS name are both h1; for a
        // solution user store with alias abc, the CN is abc, the org unit is mID- plus the host
        // ID, and h1 still goes into the DNS or IP field.
        if (store.equalsIgnoreCase(MACHINE_CERT_STORE)) {
            _logger.info("Generate a new certificate with CN: " + hostName);
            certRequest.setKeyusage(DEFAULT_KEY_USAGE_MACHINE_SSL);
            certRequest.setName(hostName);
            // set dns or ip based on hostname
            if (VecsUtil.isIpAddress(hostName)) {
                certRequest.setIpaddress(hostName);
            } else {
                certRequest.setDnsname(hostName);
            }
        } else {
            _logger.info("Generate a new certificate with CN: " + alias);
            certRequest.setKeyusage(DEFAULT_KEY_USAGE);
            certRequest.setName(alias);
            certRequest.setOrgunit("mID-" + hostId);
            // set dns or ip based on hostname
            if (VecsUtil.isIpAddress(hostName)) {
                certRequest.setIpaddress(hostName);
            } else {
                certRequest.setDnsname(hostName);
            }
        }

        // Validity starts now and ends two calendar years later, as Calendar.add computes it in
        // the default time zone.
        Date notBefore = new Date();

        // expire the certificate in 2 years
        Calendar cal = Calendar.getInstance();
        cal.setTime(notBefore);
        cal.add(Calendar.YEAR, 2);
        Date notAfter = cal.getTime();

        KeyStore.PrivateKeyEntry entry = null;
        // The new certificate is issued before anything is deleted, so a VMCA failure leaves the
        // current entry in place with only the backup added.
        try {
            // Generate a new certificate from VMCA
            entry = vmcaManager.generateCertificate(userName, password, certRequest, DEFAULT_KEY_SIZE, notBefore, notAfter);
        } catch (Exception e) {
            _logger.error("Error in generating new certificate", e);
            return false;
        }

        // The old chain is turned into text before the delete, because in the machine SSL branch
        // that text is the filter that finds the lookup service endpoints to update.
        VecsEntry oldCertificate = getEntryByAlias(store, alias, VecsEntryInfoLevel.ENTRY_INFO_LEVEL_2,
                server, userName, password);
        String oldCertificateText = CertificateUtil.getCertificateText(oldCertificate.certificateChain);

        // delete the old certificate
        _logger.info("Delete original certificate.");
        boolean isDeleteSuccesful = deleteEntryByAlias(alias, store, server, userName, password);

        // A failed delete stops the renewal with the old entry kept and the backup still stored.
        if (!isDeleteSuccesful) {
            _logger.error("Error in deleting certificate.");
            return false;
        }

        try {
            char[] keyPassword = null;
            _logger.info("Add new certificate.");
            // The chain from VMCA is cast to X509Certificate[] and stored with its new private
            // key, again with a null key password and no auto refresh.
            addPrivateKeyEntry(store, alias,
                    (X509Certificate[]) entry.getCertificateChain(), entry.getPrivateKey(), keyPassword,
                    false, server, userName, password);

            if (store.equalsIgnoreCase(MACHINE_CERT_STORE)) {
                _logger.info("Updating endpoints in lookupservice");

                String newCertificateText = CertificateUtil.getCertificateText((X509Certificate[]) entry.getCertificateChain());
                // Registrations whose endpoint trust anchor equals the old certificate text are
                // passed to setTrustAnchor with a one-element array holding the new certificate
                // text.
                ServiceRegistration.Filter filter = new ServiceRegistration.Filter();
                filter.setEndpointTrustAnchor(oldCertificateText);
                lookupService.setTrustAnchor(filter, new String[]{newCertificateText});
            } else {
                _logger.info("Not a Machine cert. Adding to lotus.");
                // The new chain is written to the temp file so updateService can read it by path,
                // along with the host ID found before the backup.
                VecsUtil.writeCertificateToFile((X509Certificate[]) entry.getCertificateChain(), tempFile);
                boolean isLotusUpdateSuccesful = VecsUtil.updateService(hostId, server, store, alias, userName, password, tempFile.getAbsolutePath());
                if (!isLotusUpdateSuccesful) {
                    _logger.error("Updating lotus failed. Restoring certificate.");
                    // A failed update puts back the backed-up certificate; the method returns
                    // false whether the restore works or not.
                    boolean isRestoreSuccessful = restoreCertificate(server, store, alias, userName, password);
                    if (!isRestoreSuccessful) {
                        _logger.error("Restore certificate failed.");
                    }

                    return false;
                }
            }
        } catch (Exception e) {
            _logger.error("Error in adding certificate with private key.", e);
            // Any exception after the delete, including a failed add or lookup service update,
            // triggers a restore whose result is not checked here.
            restoreCertificate(server, store, alias, userName, password);
            return false;
        }

        _logger.info("Renewed certificate.");
        return true;
    }

    public boolean replaceCertificate(final String server, final String store, final String alias,
                                      final String userName, final String password, final byte[] certificate, final byte[] key) {

        _logger.info("Request to add " + alias + " cert to " + server + ", store: " + store);

        // backup the original certificate
        // this creates a new backup, overriding the old backup
        boolean isBackupSuccess = backupCertificate(server, store, alias, userName, password);
        if (!isBackupSuccess) {
            _logger.error("Failed to back up certificate. Failing to replace.");
            return false;
        }

        // Read after the backup and before validation; its text later selects the lookup service
        // endpoints to update for a machine SSL certificate.
        VecsEntry oldCertificate = getEntryByAlias(store, alias, VecsEntryInfoLevel.ENTRY_INFO_LEVEL_2,
                server, userName, password);
        String oldCertificateText = CertificateUtil.getCertificateText(oldCertificate.certificateChain);

        // Created for every store, although only the non-machine branch writes to it.
        File tempFile = VecsUtil.getTempFile(alias, CERT_EXTENSTION);
        if (tempFile == null) {
            _logger.error("Failed to create temp file");
            return false;
        }

        boolean isLotusUpdateSuccesful = true;
        try {
            // The chain and key are parsed, and the chain validated, before the delete, so an
            // invalid input leaves the store untouched.
            X509Certificate[] certificateChain = CertificateUtil.getCertificateChain(certificate);
            // The key bytes become a String using the platform default charset before parsing.
            PrivateKey privateKey = CertificateUtil.getPrivateKey(new String(key));
            // validate the chain before adding
            if (!CertificateUtil.isValidCertificateChain(certificateChain, server, store)) {
                return false;
            }

            // delete the old certificate
            _logger.info("Delete certificate - server: " + server + ", store: " + store + ",alias " + alias);
            boolean isDeleteSuccesful = deleteEntryByAlias(alias, store, server, userName, password);

            if (!isDeleteSuccesful) {
                _logger.error("Error in deleting certificate.");
                return false;
            }

            _logger.info("Deleted certificate - server: " + server + ", store: " + store + ",alias " + alias);
            char[] keyPassword = null;

            _logger.info("Adding " + alias + " cert to " + server + ", store: " + store);
            // The parsed key is stored with a null key password and no auto refresh.
            addPrivateKeyEntry(store, alias, certificateChain, privateKey,
                    keyPassword, false, server, userName, password);

            // Non-machine stores are pushed through updateService with the node's host ID; machine
            // SSL certificates instead have their trust anchor swapped in the lookup service.
            if (!store.equalsIgnoreCase(MACHINE_CERT_STORE)) {
                _logger.info("Not a Machine cert. Also, update lotus using dir-cli.");
                VecsUtil.writeCertificateToFile(certificateChain, tempFile);

                String serverFqdn = VecsUtil.getFqdn(server);
                // Unlike renewCertificate, the host ID is looked up here only after the store has
                // been changed.
                String hostId = getHostId(serverFqdn);

                // A failed update triggers a restore and leaves the flag false, which becomes the
                // return value; an exception goes to the catch below and also restores.
                isLotusUpdateSuccesful = VecsUtil.updateService(hostId, server, store, alias, userName, password, tempFile.getAbsolutePath());
                if (!isLotusUpdateSuccesful) {
                    _logger.info("Updating lotus failed. Restoring certificate.");
                    boolean isRestoreSuccessful = restoreCertificate(server, store, alias, userName, password);
                    if (!isRestoreSuccessful) {
                        _logger.info("Restore certificate failed.");
                    }
                }
            } else {
                String newCertificateText = CertificateUtil.getCertificateText(certificateChain);
                ServiceRegistration.Filter filter = new ServiceRegistration.Filter();
                filter.setEndpointTrustAnchor(oldCertificateText);
                lookupService.setTrustAnchor(filter, new String[]{newCertificateText});
            }
        } catch (Exception e) {
            _logger.error("Error in adding certificate with private key.", e);
            restoreCertificate(server, store, alias, userName, password);
            return false;
        }

        // True when every step finished without an exception and, for non-machine stores,
        // updateService reported success.
        return isLotusUpdateSuccesful;
    }

    public boolean addTrustedRootCertificate(final String server, final String userName, final String password, final byte[] certificate) {

        // Starts false and is set again at each step; the && chain skips publishing once the file
        // write fails and skips the refresh once publishing fails.
        boolean isLotusUpdateSuccesful = false;

        _logger.info("Request to add trusted root cert to " + server);
        _logger.info("Validating certificate.");

        try {

            // The chain is parsed and validated against TRUSTED_ROOTS_STORE before the temp file
            // is made or anything is published, so an invalid chain returns false with no further
            // steps.
            X509Certificate[] certificateChain = CertificateUtil.getCertificateChain(certificate);

            // validate the chain before adding
            if (!CertificateUtil.isValidCertificateChain(certificateChain, server, TRUSTED_ROOTS_STORE)) {
                return false;
            }

            File tempFile = VecsUtil.getTempFile(TMP_CERT_FILE, CERT_EXTENSTION);
            if (tempFile == null) {
                _logger.error("Failed to create temp file");
                return false;
            }

            isLotusUpdateSuccesful = VecsUtil.writeCertificateToFile(certificateChain, tempFile);

            // More than one parsed certificate marks the input as a chain, and a single
            // certificate gives false; the raw bytes are passed together with the file path.
            boolean isChain = certificateChain.length > 1;
            isLotusUpdateSuccesful = isLotusUpdateSuccesful &&
                    VecsUtil.publishTrustedRootCertificate(certificate, tempFile.getAbsolutePath(),
                            userName, password, isChain);

            // refreshing VECS so that publish is in effect
            _logger.info("Refreshing VECS");
            isLotusUpdateSuccesful = isLotusUpdateSuccesful && VecsUtil.refreshVmDir(server, userName, password);

        } catch (Exception e) {
            _logger.error("Failed to add certificate to trusted roots.", e);
        }

        return isLotusUpdateSuccesful;
    }

    /***
     * Find all the nodes that are registered with the lookup service
     * @return
     */
    private Set<String> getNodes() {
        // Matches registrations by the product and sca type set here and the vmomi sca endpoint
        // type; getHostId builds the same filter.
        ServiceRegistration.ServiceType scaType = new ServiceRegistration.ServiceType();

        scaType.setProduct(CIS_PRODUCT_ID);
        scaType.setType("sca");

        ServiceRegistration.EndpointType scaEndpointType = new ServiceRegistration.EndpointType(
                "vmomi", "com.vmware.cis.sca");

        ServiceRegistration.Filter filterCriteria = new ServiceRegistration.Filter();

        filterCriteria.setServiceType(scaType);
        filterCriteria.setEndpointType(scaEndpointType);

        // A null array from the lookup service yields an empty set, so isValidNode then returns
        // false for every server.
        ServiceRegistration.Info[] scaInstances = lookupService.getServiceRegistrationInfos(filterCriteria);
        Set<String> nodes = new HashSet<String>();

        if (scaInstances != null) {
            for (ServiceRegistration.Info si : scaInstances) {
                // Only the first endpoint of each registration is read; its host, lowercased, goes
                // into the set, and duplicates collapse into one entry.
                ServiceRegistration.Endpoint ep = si.getServiceEndpoints()[0];
                URI epUrl = ep.getUrl();
                String host = epUrl.getHost().toLowerCase();
                nodes.add(host);
            }
        }
        return nodes;
    }

    /**
     * Returns null when no registration matches the host name or the matching one lacks the host
     * ID attribute; renewCertificate treats null as failure.
     */
    private String getHostId(final String hostName) {
        ServiceRegistration.ServiceType scaType = new ServiceRegistration.ServiceType();

        scaType.setProduct(CIS_PRODUCT_ID);
        scaType.setType("sca");

        ServiceRegistration.EndpointType scaEndpointType = new ServiceRegistration.EndpointType(
                "vmomi", "com.vmware.cis.sca");

        ServiceRegistration.Filter filterCriteria = new ServiceRegistration.Filter();

        filterCriteria.setServiceType(scaType);
        filterCriteria.setEndpointType(scaEndpointType);

        ServiceRegistration.Info[] scaInstances = lookupService.getServiceRegistrationInfos(filterCriteria);

        String hostId = null;

        if (scaInstances != null) {
            for (ServiceRegistration.Info si : scaInstances) {
                ServiceRegistration.Endpoint ep = si.getServiceEndpoints()[0];
                // Host names are compared case-insensitively against the FQDN the caller resolved.
                if (ep.getUrl().getHost().toLowerCase().equalsIgnoreCase(hostName)) {

                    // Every attribute is scanned without stopping, so if the key appears more than
                    // once the last value wins, and among several matching registrations the last
                    // one carrying the attribute wins.
                    for (int i = 0; i < si.serviceAttributes.length; i++) {
                        if (EP_ATTR_HOST_ID.equals(si.serviceAttributes[i].getKey())) {
                            hostId = si.serviceAttributes[i].getValue();
                        }
                    }

                }
            }
        }
        return hostId;
    }

}

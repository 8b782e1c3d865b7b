/*
 * Spring MVC controller under /vecs that logs a user into a VECS server, keeps the credentials in
 * the HTTP session, and uses them to read, add, replace and renew certificates through
 * CertificateService. Login checks the node first and the credentials second. Only when both pass
 * does it store a VecsSessionStore under the session key. Every certificate endpoint reads that
 * object back first and returns the shared unauthorized response when it is missing, so login must
 * come before them. Each service call gets the server, user name and password taken from that
 * stored object.
 */
package com.vmware.certificates.client.controllers;

import com.vmware.certificates.client.vecs.CertificateService;
import com.vmware.certificates.client.vecs.VecsUtil;
import com.vmware.certificates.client.vecs.dto.RenewAllStatusDto;
import com.vmware.certificates.client.vecs.dto.StoreAliasDto;
import com.vmware.certificates.client.vecs.dto.VecsEntryDto;
import com.vmware.certificates.client.vecs.dto.VecsPrivateKeySpec;
import com.vmware.certificates.client.vecs.dto.VecsSessionStore;
import com.vmware.identity.vecs.VecsEntry;
import com.vmware.identity.vecs.VecsEntryInfoLevel;
import com.vmware.vise.util.StringUtil;
import com.vmware.vise.util.session.SessionUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Controller for log in workflow, basic store operations such as add, enumerate certs, add private keys.
 */
@Controller
@RequestMapping("/vecs")
public class VecsController {

    private static final Log _logger = LogFactory.getLog(VecsController.class);
    /**
     * Session key shared by login, status, logout and every certificate endpoint; changing it in
     * one place would make the others miss the stored login.
     */
    private static final String VECS_SESSION_ATTRIBUTE = "VECS_SESSION";
    private static final String MACHINE_CERT_STORE = "MACHINE_SSL_CERT";
    private static final String TRUSTED_ROOTS = "TRUSTED_ROOTS";
    /**
     * Alias of the single entry read from the MACHINE_SSL_CERT store by readMachineCert.
     */
    private static final String MACHINE_CERT = "__MACHINE_CERT";
    private static final String USERNAME_KEY = "username";
    private static final String SERVER_KEY = "server";
    private static final String VALID = "valid";
    private static final String MESSAGE = "message";
    /**
     * The three error constants are message keys, returned as the value of the "message" entry in
     * the status map rather than as display text.
     */
    private static final String INVALID_NODE_ERROR = "psc.certificatemanagement.login.invalid.node";
    private static final String INVALID_CREDENTIALS_ERROR = "psc.certificatemanagement.login.invalid.credentials";
    private static final String LOGIN_SESSION_UNAVAILABLE = "psc.certificatemanagement.login.session.unavailable";

    /**
     * Supplied through the constructor; every VECS read or write in this controller goes through
     * it.
     */
    private CertificateService certificateService;

    public VecsController(CertificateService certificateService) {
        this.certificateService = certificateService;
    }

    /**
     * Log in to the VECS server
     */
    @RequestMapping(value = "/login", method = RequestMethod.POST)
    public ResponseEntity<?> login(@RequestBody Map<String, String> args) {
        _logger.info("Request to login.");

        // The server is read with SERVER_KEY, but user name and password use the literals
        // "userName" and "password"; USERNAME_KEY ("username") differs in case and is used only in
        // the status response.
        String server = args.get(SERVER_KEY);
        String userName = args.get("userName");
        String password = args.get("password");
        HashMap<String, String> status = new HashMap<>();

        // The server is checked before the credentials, so a request missing both gets the
        // invalid-node key with 401.
        if (StringUtil.isNullOrEmpty(server)) {
            status.put(MESSAGE, INVALID_NODE_ERROR);
            return new ResponseEntity(status, HttpStatus.UNAUTHORIZED);
        }

        if (StringUtil.isNullOrEmpty(userName) || StringUtil.isNullOrEmpty(password)) {
            status.put(MESSAGE, INVALID_CREDENTIALS_ERROR);
            return new ResponseEntity(status, HttpStatus.UNAUTHORIZED);
        }

        // The value is trimmed and resolved to an FQDN before validation, so the validated name is
        // the one stored in the session and used by later calls; for example, " localhost " is
        // trimmed to "localhost" before the lookup.
        server = VecsUtil.getFqdn(server.trim());
        boolean isValid = certificateService.isValidNode(server);
        // An unreachable or unknown node returns 200 OK with the invalid-node key, unlike an empty
        // server, which returns 401; clients must inspect the message, not only the status.
        if (!isValid) {
            status.put(MESSAGE, INVALID_NODE_ERROR);
            return new ResponseEntity(status, HttpStatus.OK);
        }

        _logger.info("Validating " + userName + " on " + server);
        isValid = certificateService.isValidCredentials(server, userName, password);
        if (isValid) {
            // This is the only place a session object is created; the password is kept here so
            // later endpoints can pass it to every service call.
            VecsSessionStore vecsSessionStore = new VecsSessionStore(userName, password, server);
            SessionUtil.setData(VECS_SESSION_ATTRIBUTE, vecsSessionStore);
            // Success is signalled by the message "valid" together with 200.
            status.put(MESSAGE, VALID);
            return new ResponseEntity(status, HttpStatus.OK);
        }

        status.put(MESSAGE, INVALID_CREDENTIALS_ERROR);
        return new ResponseEntity(status, HttpStatus.UNAUTHORIZED);
    }

    /**
     * Check login status
     */
    @RequestMapping(value = "/status", method = RequestMethod.GET)
    public ResponseEntity<?> isLoggedIn() {
        // Both branches return 200; the caller tells them apart by whether the map holds username
        // and server or the session-unavailable message key.
        VecsSessionStore vecsSessionStore = (VecsSessionStore) SessionUtil.getData(VECS_SESSION_ATTRIBUTE);
        HashMap<String, String> status = new HashMap<>();

        if (vecsSessionStore != null) {
            status.put(USERNAME_KEY, vecsSessionStore.getUserName());
            status.put(SERVER_KEY, vecsSessionStore.getServer());
            return new ResponseEntity(status, HttpStatus.OK);
        }

        status.put(MESSAGE, LOGIN_SESSION_UNAVAILABLE);
        return new ResponseEntity(status, HttpStatus.OK);
    }

    /**
     * Log out. Clears the current session if it exists
     */
    @RequestMapping(value = "/logout", method = RequestMethod.POST)
    public ResponseEntity<?> logOut() {
        VecsSessionStore vecsSessionStore = (VecsSessionStore) SessionUtil.getData(VECS_SESSION_ATTRIBUTE);

        if (vecsSessionStore != null) {
            _logger.info("User is logged in. Logging him out.");
            // Removing the attribute ends the login for later requests; reset is then called on
            // the same object that was removed.
            SessionUtil.removeData(VECS_SESSION_ATTRIBUTE);
            vecsSessionStore.reset();
            return new ResponseEntity(true, HttpStatus.OK);
        }

        return noValidSessionResponse();
    }

    /**
     * Read and return the machine certificate
     */
    @RequestMapping(value = "/machinecert", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<?> readMachineCert() {
        VecsSessionStore vecsSessionStore = (VecsSessionStore) SessionUtil.getData(VECS_SESSION_ATTRIBUTE);

        if (vecsSessionStore == null) {
            return noValidSessionResponse();
        }

        // The lookup asks for info level 2, and the single entry is wrapped with its store name so
        // the response says where it came from.
        VecsEntry vecsEntry = this.certificateService.getEntryByAlias(MACHINE_CERT_STORE, MACHINE_CERT, VecsEntryInfoLevel.ENTRY_INFO_LEVEL_2,
                vecsSessionStore.getServer(), vecsSessionStore.getUserName(), vecsSessionStore.getPassword());

        VecsEntryDto spec = new VecsEntryDto(vecsEntry, MACHINE_CERT_STORE);
        return new ResponseEntity(spec, HttpStatus.OK);
    }

    /**
     * Read and return trusted root certificates
     */
    @RequestMapping(value = "/trustedroots", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<?> getTrustedRoots() {
        VecsSessionStore vecsSessionStore = (VecsSessionStore) SessionUtil.getData(VECS_SESSION_ATTRIBUTE);

        if (vecsSessionStore == null) {
            return noValidSessionResponse();
        }

        List<VecsEntryDto> trustedRootCertificates = new ArrayList<>();
        // One DTO is built per entry, each tagged with TRUSTED_ROOTS; an empty store yields an
        // empty list with 200.
        List<VecsEntry> entries = this.certificateService.enumerateEntries(TRUSTED_ROOTS, VecsEntryInfoLevel.ENTRY_INFO_LEVEL_2,
                vecsSessionStore.getServer(), vecsSessionStore.getUserName(), vecsSessionStore.getPassword());

        for (VecsEntry entry : entries) {
            trustedRootCertificates.add(new VecsEntryDto(entry, TRUSTED_ROOTS));
        }

        return new ResponseEntity(trustedRootCertificates, HttpStatus.OK);
    }

    /**
     * Read all solution user stores
     */
    @RequestMapping(value = "/solutionuser/stores", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<?> readSolutionUserStores() {
        VecsSessionStore vecsSessionStore = (VecsSessionStore) SessionUtil.getData(VECS_SESSION_ATTRIBUTE);

        if (vecsSessionStore == null) {
            return noValidSessionResponse();
        }

        List<String> solutionUserStores = this.certificateService.getSolutionUserStores(vecsSessionStore.getServer(),
                vecsSessionStore.getUserName(), vecsSessionStore.getPassword());

        return new ResponseEntity(solutionUserStores, HttpStatus.OK);
    }

    /**
     * Read and return the certificates of all solution user stores
     */
    @RequestMapping(value = "/solutionuser/certs", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<?> readSolutionUserCertificates() {
        VecsSessionStore vecsSessionStore = (VecsSessionStore) SessionUtil.getData(VECS_SESSION_ATTRIBUTE);

        if (vecsSessionStore == null) {
            return noValidSessionResponse();
        }

        // The store list is fetched first and each store is then enumerated, so the service is
        // called once plus once per store; for example, 3 stores with 2 entries each make 4 calls
        // and yield 6 DTOs, each tagged with its own store.
        List<String> solutionUserStores = this.certificateService.getSolutionUserStores(vecsSessionStore.getServer(),
                vecsSessionStore.getUserName(), vecsSessionStore.getPassword());

        List<VecsEntryDto> solutionUserCertificates = new ArrayList<>();
        for (String store : solutionUserStores) {
            List<VecsEntry> entries = this.certificateService.enumerateEntries(store, VecsEntryInfoLevel.ENTRY_INFO_LEVEL_2,
                    vecsSessionStore.getServer(), vecsSessionStore.getUserName(), vecsSessionStore.getPassword());

            for (VecsEntry entry : entries) {
                solutionUserCertificates.add(new VecsEntryDto(entry, store));
            }
        }

        return new ResponseEntity(solutionUserCertificates, HttpStatus.OK);
    }

    /**
     * Read key and certificate and use them to replace the certificate of the given alias in the store
     */
    @RequestMapping(value = "/add/privatekey", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> addPrivateKey(@RequestBody VecsPrivateKeySpec args) {

        // Store and alias pick the entry to replace; the key and certificate bytes are passed to
        // the service as received.
        byte[] key = args.key;
        byte[] certificate = args.certificate;
        String store = args.store;
        String alias = args.alias;

        VecsSessionStore vecsSessionStore = (VecsSessionStore) SessionUtil.getData(VECS_SESSION_ATTRIBUTE);
        if (vecsSessionStore == null) {
            return noValidSessionResponse();
        }

        // The service takes the certificate before the key, the reverse of the order the fields
        // are read above.
        boolean isCertificateReplaced = this.certificateService.replaceCertificate(vecsSessionStore.getServer(), store,
                alias, vecsSessionStore.getUserName(), vecsSessionStore.getPassword(), certificate, key);

        // The body is the service's boolean result with 200, so a failed replacement is reported
        // as false rather than by status code.
        return new ResponseEntity(isCertificateReplaced, HttpStatus.OK);
    }

    /**
     * Read certificate and add it to trusted roots
     */
    @RequestMapping(value = "/add/trustedroot", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> addTrustedRootCertificate(@RequestBody VecsPrivateKeySpec args) {
        // Only the certificate field of the spec is used here; key, store and alias are ignored.
        byte[] certificate = args.certificate;

        VecsSessionStore vecsSessionStore = (VecsSessionStore) SessionUtil.getData(VECS_SESSION_ATTRIBUTE);
        if (vecsSessionStore == null) {
            return noValidSessionResponse();
        }

        // No store name is passed; which store receives the certificate is decided by the service.
        boolean isTrustedRootCertificateAdded = this.certificateService.addTrustedRootCertificate(vecsSessionStore.getServer(),
                vecsSessionStore.getUserName(), vecsSessionStore.getPassword(), certificate);
        return new ResponseEntity(isTrustedRootCertificateAdded, HttpStatus.OK);
    }

    /**
     * Renew the private key in the store
     */
    @RequestMapping(value = "/renew/privatekey", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> renewPrivateKey(@RequestBody Map<String, String> args) {
        // Store and alias come from the JSON map under the literal keys "store" and "alias".
        String store = args.get("store");
        String alias = args.get("alias");

        VecsSessionStore vecsSessionStore = (VecsSessionStore) SessionUtil.getData(VECS_SESSION_ATTRIBUTE);
        if (vecsSessionStore == null) {
            return noValidSessionResponse();
        }

        boolean isRenewSuccessful = this.certificateService.renewCertificate(vecsSessionStore.getServer(),
                store, alias, vecsSessionStore.getUserName(), vecsSessionStore.getPassword());

        return new ResponseEntity(isRenewSuccessful, HttpStatus.OK);
    }

    /**
     * renew solution user certificates
     */
    @RequestMapping(value = "/renew/solutionusers", method = RequestMethod.POST)
    @ResponseBody
    public ResponseEntity<?> renewdSolutionUserCertificates() {
        VecsSessionStore vecsSessionStore = (VecsSessionStore) SessionUtil.getData(VECS_SESSION_ATTRIBUTE);
        if (vecsSessionStore == null) {
            return noValidSessionResponse();
        }

        String userName = vecsSessionStore.getUserName();
        String password = vecsSessionStore.getPassword();
        String server = vecsSessionStore.getServer();

        _logger.info("Request to renew all solution user certs on " + server);

        List<String> solutionUserStores = this.certificateService.getSolutionUserStores(server, userName, password);
        RenewAllStatusDto renewAllStatusDto = new RenewAllStatusDto();
        // Starts true and is ANDed with each result, so it stays true only if every entry renews;
        // with no stores or no entries it reports success. The renew call runs before the AND, so
        // every entry is still attempted after a failure.
        boolean isRenewSuccesful = true;
        for (String store : solutionUserStores) {
            List<VecsEntry> entries = this.certificateService.enumerateEntries(store, VecsEntryInfoLevel.ENTRY_INFO_LEVEL_2,
                    server, userName, password);

            for (VecsEntry entry : entries) {
                boolean isEntryRenewed = this.certificateService.renewCertificate(server, store, entry.alias, userName, password);
                isRenewSuccesful &= isEntryRenewed;
                // Each failed entry is recorded by store and alias, so the response names exactly
                // which ones failed; for example, 5 entries with 2 failures give renewSuccessful
                // false and two StoreAliasDto items.
                if (!isEntryRenewed) {
                    renewAllStatusDto.addStoreEntry(new StoreAliasDto(store, entry.alias));
                }
            }
        }

        renewAllStatusDto.setRenewSuccessful(isRenewSuccesful);
        return new ResponseEntity(renewAllStatusDto, HttpStatus.OK);
    }

    /**
     * Get fqdn
     */
    @RequestMapping(value = "/fqdn", method = RequestMethod.GET)
    @ResponseBody
    public ResponseEntity<?> getFqdn(@RequestParam("endPoint") String endPoint) {
        _logger.info("Request to get fqdn for localhost string.");
        // No session is required here; the required endPoint parameter is trimmed and resolved the
        // same way as in login, so the result matches the server name login would store.
        endPoint = VecsUtil.getFqdn(endPoint.trim());
        return new ResponseEntity(endPoint, HttpStatus.OK);
    }

    /**
     * Common method to return when no valid VECS session is found
     */
    private ResponseEntity<?> noValidSessionResponse() {
        // Shared by logout and every certificate endpoint; it returns 401 with the
        // session-unavailable key, while /status reports the same key with 200.
        _logger.warn("Login session unavailable");
        HashMap<String, String> status = new HashMap<>();
        status.put(MESSAGE, LOGIN_SESSION_UNAVAILABLE);
        return new ResponseEntity(status, HttpStatus.UNAUTHORIZED);
    }
}

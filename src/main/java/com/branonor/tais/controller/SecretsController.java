package com.branonor.tais.controller;

import com.branonor.tais.persistence.model.secret.CertificateSecretRequest;
import com.branonor.tais.persistence.model.secret.KeytabSecretRequest;
import com.branonor.tais.persistence.model.secret.PasswordSecretRequest;
import com.branonor.tais.persistence.model.secret.SecretInfo;
import com.branonor.tais.service.SecretsService;
import com.branonor.tais.service.exception.ForbiddenPathException;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.hibernate.validator.constraints.NotBlank;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Validated
@RestController
@RequestMapping("/secrets")
public class SecretsController {

    private static final Logger log = LoggerFactory.getLogger(SecretsController.class);

    @Autowired
    private SecretsService secrets;

    /**
     * Get secret content in the provided path.
     *
     * @param path secret path to list the content
     * @return the secret contents map. Otherwise, 404 HTTP Status.
     */
    @RequestMapping(method = RequestMethod.GET)
    public ResponseEntity fetchSecret(@RequestParam @NotBlank String path) {

        if (this.secrets.hasInvalidChar(path)) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        Optional<Map<String, Object>> secrets = this.secrets.fetchSecret(path);
        if (secrets.isPresent()) {
            return new ResponseEntity<>(secrets.get(), HttpStatus.OK);
        }

        return new ResponseEntity<>(HttpStatus.NOT_FOUND);
    }

    /**
     * Get secrets in the same directory of the provided path.
     *
     * @param path directory to list the content
     * @return directory list. Otherwise, 404 HTTP Status.
     */
    @GetMapping(value = "/directory")
    public ResponseEntity<List<String>> fetchSecretDirectory(@RequestParam @NotBlank String path) {

        if (this.secrets.hasInvalidChar(path)) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        List<String> secrets = this.secrets.fetchSecretDirectory(path);
        return secrets.isEmpty() ? new ResponseEntity<>(secrets, HttpStatus.NOT_FOUND) :
                new ResponseEntity<>(secrets, HttpStatus.OK);
    }

    /**
     * Store a new user/password template in the provided path.
     *
     * @param path value to identify the target path folder
     * @param name the name of the secret
     * @param user the target user
     * @param password the target password
     * @return Success or error code
     */
    @PostMapping(value = "/password")
    public ResponseEntity<Void> uploadPassword(
            @RequestParam @NotBlank String path,
            @RequestParam @NotBlank String name,
            @RequestParam @NotBlank String user,
            @RequestParam @NotBlank String password) {

        if (this.secrets.hasInvalidChar(path) || this.secrets.hasInvalidChar(name)) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        try {
            int fired = this.secrets
                    .createSecretRequest(new PasswordSecretRequest(path, name, user, password));
            return fired > 0 ? new ResponseEntity<>(HttpStatus.OK)
                    : new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        } catch (ForbiddenPathException e) {
            log.error("Forbidden uploading of password in target path", e);
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
    }

    /**
     * Store a new custom secret in the provided path.
     *
     * @param path value to identify the target path folder
     * @param body the content of secret
     * @return Success or error code
     */
    @PostMapping(value = "/custom", consumes = org.springframework.http.MediaType.APPLICATION_JSON_VALUE)
    public ResponseEntity<Void> uploadCustom(
            @RequestParam @NotBlank String path,
            @RequestBody Map<String, Object> body) {

        if (this.secrets.hasInvalidChar(path)) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        try {
            boolean created = this.secrets.createSecretRequest(path, body);
            if (created) {
                return new ResponseEntity<>(HttpStatus.OK);
            }
            return new ResponseEntity<>(HttpStatus.NOT_MODIFIED);
        } catch (ForbiddenPathException e) {
            log.error("Forbidden uploading of custom secret in target path", e);
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
    }

    /**
     * Store a new certificate in the provided path.
     *
     * @param path value to identify the target path folder
     * @param name the name of the secret
     * @param cn the common name of certificate
     * @param alt alternative names of the certificate
     * @param organizationName the organization name to set on certificate
     * @param defaultSufixCrt optional suffix for the certificate
     * @return Success or error code
     */
    @PostMapping(value = "/certificate")
    public ResponseEntity<Void> uploadCertificate(
            @RequestParam @NotBlank String path,
            @RequestParam @NotBlank String name,
            @RequestParam @NotBlank String cn,
            @RequestParam(required = false) String alt,
            @RequestParam(required = false) String organizationName,
            @RequestParam(required = false) String defaultSufixCrt) {

        if (this.secrets.hasInvalidChar(path) || this.secrets.hasInvalidChar(cn) || this.secrets.hasInvalidChar(name)) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        try {
            int fired = this.secrets.createSecretRequest(new CertificateSecretRequest(path, name, cn, alt, organizationName,
                    defaultSufixCrt));
            return fired > 0 ? new ResponseEntity<>(HttpStatus.OK) : new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        } catch (ForbiddenPathException e) {
            log.error("Forbidden uploading of certificate in target path", e);
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
    }

    /**
     * Store a new keytab in the provided path.
     *
     * @param path value to identify the target path folder
     * @param name the secret
     * @param realm the keytab's realm
     * @param principal the keytab's principal
     * @return Success or error code
     */
    @PostMapping(value = "/keytab")
    public ResponseEntity<Void> uploadKeytab(
            @RequestParam @NotBlank String path,
            @RequestParam @NotBlank String name,
            @RequestParam @NotBlank String principal,
            @RequestParam @NotBlank String realm) {

        if (this.secrets.hasInvalidChar(path) || this.secrets.hasInvalidChar(name)) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        try {
            int fired = this.secrets.createSecretRequest(new KeytabSecretRequest(path, name, principal, realm));
            return fired > 0 ? new ResponseEntity<>(HttpStatus.OK) : new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        } catch (ForbiddenPathException e) {
            log.error("Forbidden uploading of keytab in target path", e);
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
    }

    @DeleteMapping()
    public ResponseEntity<Void> deleteSecret(@RequestParam @NotBlank String path) {

        if (this.secrets.hasInvalidChar(path)) {
            return new ResponseEntity<>(HttpStatus.BAD_REQUEST);
        }

        SecretInfo secretInfo = new SecretInfo();
        secretInfo.setPath(path);

        try {
            if (this.secrets.removeSecret(secretInfo)) {
                return new ResponseEntity<>(HttpStatus.OK);
            }

            return new ResponseEntity<>(HttpStatus.NOT_FOUND);
        } catch (ForbiddenPathException e) {
            log.error("Forbidden removing a secret in target path", e);
            return ResponseEntity.status(HttpStatus.FORBIDDEN).build();
        }
    }

    @DeleteMapping(value = "/instance")
    public ResponseEntity deleteInstance(@RequestParam @NotBlank String instance) {
        if (this.secrets.removeSecrets(instance)) {
            return new ResponseEntity<>(HttpStatus.OK);
        }

        return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
    }
}

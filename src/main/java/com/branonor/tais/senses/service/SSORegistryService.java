/*
 * Manages entries in a single-sign-on service registry over REST: it deletes an entry, lists all
 * entries, creates or replaces one by PUT, and looks one up by client id. At startup a
 * post-construct hook may first read a certificate and key from Vault and have the builder write a
 * keystore and truststore. Only after that does it take the RestTemplate from the configuration.
 * Every public method sends paths under /registry/services through that template, and the
 * single-entry lookup filters the full list on the client side.
 */
package com.branonor.tais.senses.service;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.branonor.tais.cns.exceptions.RestExchangeException;
import com.branonor.tais.cns.exceptions.SecretVerifyException;
import com.branonor.tais.cns.interfaces.VaultSenseInterface;
import com.branonor.tais.persistence.model.service.sso.SSOModel;
import com.branonor.tais.security.VaultBuilder;
import com.branonor.tais.security.exceptions.RestClientInitializationException;
import com.branonor.tais.senses.SingleSignOnApiConfiguration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;
import org.springframework.vault.support.VaultResponse;
import org.springframework.web.client.RestTemplate;

/**
 * Registers, unregisters and queries services in the SSO service registry.
 */
@Service
public class SSORegistryService {

  private final Logger logger = LoggerFactory.getLogger(getClass());

  @Autowired private VaultSenseInterface vault;

  @Autowired private VaultBuilder builder;
  @Autowired private SingleSignOnApiConfiguration config;
  @Autowired private Environment env;
  /**
   * Assigned only in initialize, so it stays null until the post-construct hook has run.
   */
  private RestTemplate rest;

  @PostConstruct
  private void initialize() throws RestClientInitializationException, SecretVerifyException {
    // Certificates are fetched only when spring.service.security is false (the default) and the
    // first active profile, if any, is not "test". This runs before the RestTemplate is built, so
    // any keystore written here already exists when the template is created.
    if (!env.getProperty("spring.service.security", Boolean.class, false)
        && (env.getActiveProfiles().length == 0 || !"test".equals(env.getActiveProfiles()[0]))) {
      // Failures other than SecretVerifyException are only logged inside this call, so startup
      // continues and the template is built without freshly written stores.
      downloadCommandCenterCertificates();
    }

    rest = config.buildRestTemplate();

  }

  /**
   * Unregisters a service in SSO and returns a boolean. Return true if unregistered.
   *
   */
  public boolean unregister(Optional<SSOModel> ssoModelInGosec) {

    HttpHeaders headers = new HttpHeaders();
    headers.add("Content-Type", "application/json");

    // Sends an empty body with a JSON content type, as the list call does too.
    HttpEntity<String> request = new HttpEntity<String>("", headers);

    try {
      // When the Optional is empty, get() throws NoSuchElementException before any request is
      // made. The catch block handles it and returns false, logging "not present id".
      ResponseEntity<String> response =
          rest.exchange(
              "/registry/services/"
                  + ssoModelInGosec.get().getClientId(),
              HttpMethod.DELETE,
              request,
              String.class);

      // Only an exact 200 counts as success. A 204 No Content reply takes the error branch and
      // returns false.
      if (response.getStatusCode().value() == 200) {
        return true;
      } else {

        logger.error(
            "Error unregistering {} from SSO",
            ssoModelInGosec.isPresent() ? ssoModelInGosec.get().getName() : "service not present");
        return false;
      }

    } catch (Exception e) {

      logger.error(
          "Error unregistering {} from SSO, message: {}",
          ssoModelInGosec.isPresent() ? ssoModelInGosec.get().getId() : "not present id",
          e.getMessage());
      logger.debug("Error unregistering {} from SSO", e);

      return false;
    }
  }

  /**
   * List registered services on SSO. May throw a RestExchangeException if the service registry
   * isn't available for any reason.
   */
  public List<SSOModel> listRegisteredServices() throws RestExchangeException {

    HttpHeaders headers = new HttpHeaders();
    headers.add("Content-Type", "application/json");

    HttpEntity<String> request = new HttpEntity<String>("", headers);
    ResponseEntity<SSOModel[]> response =
        rest.exchange(
            "/registry/services", HttpMethod.GET, request, SSOModel[].class);

    if (response != null && response.getStatusCode().equals(HttpStatus.OK)) {
      SSOModel[] body = response.getBody();
      // A null body becomes an empty list. A non-null body is wrapped by Arrays.asList, which
      // gives a fixed-size list, so callers cannot add to or remove from it.
      List<SSOModel> ssoModelList = body != null ? Arrays.asList(body) : null;
      if (ssoModelList == null) ssoModelList = new ArrayList<>();

      return ssoModelList;
    } else {
      // Any status other than 200 is treated as a failure, including other 2xx codes such as 204.
      throw new RestExchangeException(
          "SSO Service registry returned  <" + response.getStatusCode() + ">");
    }
  }

  /**
   * Registers a service model in SSO. Throws JsonProcessingException if the model can't be
   * serialized.
   */
  public SSOModel register(SSOModel ssoModel)
      throws JsonProcessingException, RestExchangeException {

    HttpHeaders headers = new HttpHeaders();
    headers.add("Content-Type", "application/json");
    ObjectMapper mapper = new ObjectMapper();
    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    // Null fields are left out of the JSON body, so the registry never receives explicit nulls for
    // unset properties.
    mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);

    HttpEntity<String> request = new HttpEntity<String>(mapper.writeValueAsString(ssoModel), headers);
    ResponseEntity<SSOModel> response = null;

    logger.info(
        "register in SSO {} with clientId {}", ssoModel.getName(), ssoModel.getClientId());

    // The client id goes into the path through String.valueOf. A null id therefore produces the
    // path /registry/services/null.
    response =
          rest.exchange(
              "/registry/services/" + String.valueOf(ssoModel.getClientId()),
              HttpMethod.PUT,
              request,
              SSOModel.class);
    
    // The response body may be null, and it is returned as it is.
    return response.getBody();
  }

  public Optional<SSOModel> getRegisteredService(String clientId) {

    try {
      // A null or blank client id returns empty without any request. Otherwise the whole registry
      // is fetched and the first entry whose client id matches exactly is returned.
      return StringUtils.hasText(clientId)
          ? Optional.ofNullable(
              listRegisteredServices().stream()
                  .filter(s -> clientId.equals(s.getClientId()))
                  .findFirst()
                  .orElse(null))
          : Optional.empty();
    } catch (Exception e) {
      // Every failure, including RestExchangeException, ends as an empty result, so callers cannot
      // tell a missing entry from an unreachable registry.
      logger.error("Exception getting " + clientId + " from SSO");
      logger.debug("Exception getting from SSO", e);

      return Optional.empty();
    }
  }

  private void downloadCommandCenterCertificates() throws SecretVerifyException {

    try {
      VaultResponse read = vault.read("/userland/certificates/command-center");

      // If the key is missing, String.valueOf turns the null into the text "null", and that text
      // is passed on to buildKeystore.
      String keystoreCertificates =
          String.valueOf(read.getData().get("deploy-api_crt"));
      String keystorePrivateKey =
          String.valueOf(read.getData().get("deploy-api_key"));
      String truststoreCertificates = vault.getCertificationAuthorityChain();
      String keystorePassword = builder.getKeystorePassowrd();
      String truststorePassword = builder.getTruststorePassowrd();
      
      // The keystore is written before the truststore. A failure here skips the truststore step
      // and falls into the general catch below.
      builder.buildKeystore(keystoreCertificates, keystorePrivateKey, keystorePassword);
      builder.buildTruststore(truststoreCertificates, truststorePassword);
    } catch (SecretVerifyException s) {
      // This exception is rethrown so it leaves initialize and fails bean creation, unlike all the
      // other errors, which are only logged.
      throw s;
    } catch (Exception e) {
      logger.error(
          "Unable to init gosec sense getting command-center cert, message: {}",
          e.getMessage());
      logger.debug("Unable to init gosec sense getting command-center cert", e);
    }    
  }
}

/*
 * Spring service that calls Dyplon and the Gosec Services and Identities DaaS APIs over REST, all
 * through one `RestTemplate`. That template is built from `DyplonConfiguration` when the bean is
 * initialized. Before building it, initialization may pull command-center certificates from Vault
 * and write them into a keystore and truststore through `VaultBuilder`. The public methods catch
 * their own errors. They return false, empty lists, `Option.none` or `ErrorConcept` values instead
 * of throwing. The setters can swap in another template or another Gosec configuration after
 * startup.
 */
package com.branonor.tais.senses.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.branonor.tais.cns.exceptions.SecretVerifyException;
import com.branonor.tais.cns.interfaces.VaultSenseInterface;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.service.dyplonhttp.DyplonHttpAPIModel;
import com.branonor.tais.persistence.model.service.gosec.GosecRegistrationRequest;
import com.branonor.tais.security.VaultBuilder;
import com.branonor.tais.security.exceptions.RestClientInitializationException;
import com.branonor.tais.senses.DyplonConfiguration;
import com.branonor.tais.senses.GosecConfiguration;
import com.branonor.tais.senses.model.GoSecServiceModel;

import io.vavr.Tuple3;
import io.vavr.control.Option;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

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
import org.springframework.vault.support.VaultResponse;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

@Service
public class GosecService {
	
	private static final Logger log = LoggerFactory.getLogger(GosecService.class);

	/**
	 * Static and shared. It is used only to serialize registration requests to JSON.
	 */
	private static ObjectMapper mapper = new ObjectMapper();
	
	@Autowired
    private VaultSenseInterface vault;
	
	@Autowired
    private VaultBuilder builder;

	@Autowired
	private DyplonConfiguration dyplon;

	@Autowired
	private GosecConfiguration gosec;
	
	@Autowired
	private Environment env;
	
	/**
	 * Null until `initialize` runs. `setRestTemplate` can replace it later.
	 */
	private RestTemplate rest;
	
	@PostConstruct
	private void initialize() throws RestClientInitializationException, SecretVerifyException{
		// The flag defaults to false. Certificates are downloaded only when the flag is false and
		// the first active profile is not "test". For example, with no active profiles
		// `getActiveEnv` returns null, null is not "test", and the download runs.
		Boolean hasSecurity = env.getProperty("spring.service.security",Boolean.class, false);
		String activeProfile = getActiveEnv();
		if (!hasSecurity && !"test".equals(activeProfile)){
			downloadCommandCenterCertificates();
		}
		// Built after the certificate step. A `SecretVerifyException` from that step aborts
		// initialization before any template exists.
		rest = dyplon.buildRestTemplate();
	}

	private String getActiveEnv() {
		// Only the first active profile counts. Returns null when none is active.
		return env.getActiveProfiles().length == 0 ? null : env.getActiveProfiles()[0];
	}

	
	public boolean isServiceReigisteredInDyplon(DyplonHttpAPIModel model) {
		try {
			// An empty body with a JSON content type, reused for the GET below.
			HttpEntity<String> request = createHttpEntity("");
            log.info("Check plugin: " + dyplon.getUrl() + "/register/service/" + model.getServiceName() +
                     "/" + model.getVersion() + "/" + model.getInstance() + " in dyplon");
            // The path is relative and built from the service name, version and instance. How it
            // resolves against the Dyplon URL depends on how `RestBuilder` built the template.
            ResponseEntity<String> response =
                    rest.exchange("/register/service/" + model.getServiceName() + "/" + model.getVersion() +
                                  "/" + model.getInstance(), HttpMethod.GET, request, String.class);
            log.info("Check plugin result:" + response.getBody());
	        // Only a 200 response whose body equals "true", ignoring case, counts as registered.
	        // For example, "TRUE" gives true and "yes" gives false. Every other outcome, including
	        // exceptions, falls through to false.
	        if (response != null && response.getStatusCode().equals(HttpStatus.OK)) {
	        	return "true".equals(response.getBody().toLowerCase());
			}
		} catch (Exception e) {
			log.error("Exception checking plugin registry in Dyplon, message: {}", e.getMessage());
			log.debug("Exception checking plugin registry in Dyplon", e);
		}
		return false;
	}
	
    private HttpEntity<String> createHttpEntity(String body) {
    	HttpHeaders headers = createJsonHeader();
        return new HttpEntity<>(body, headers);
    }

	private HttpHeaders createJsonHeader() {
		HttpHeaders headers = new HttpHeaders();
    	headers.add("Content-Type", "application/json");
		return headers;
	}
    
	/**
	 * Returns empty on success. A 409 Conflict from DaaS is also left empty and is not reported.
	 * Other 4xx responses and any other exception become a `GOSEC_ERROR` carrying the message.
	 */
	public Optional<ErrorConcept> registerServiceInDaas(GosecRegistrationRequest model) {
        Optional<ErrorConcept> output = Optional.empty();
        String baseUrl = gosec.getServices().getUrl();
        try {
            // Serialization happens inside the try, so a Jackson failure lands in the general
            // catch and becomes an error.
            final HttpEntity<String> request = createHttpEntity(mapper.writeValueAsString(model));
            log.info("Registering service with request {}", model );
            final ResponseEntity<String> response =
                    rest.exchange  (baseUrl + "/services", HttpMethod.POST, request, String.class);
            log.debug(baseUrl + "/services returned {}", response);

			// Only 201 Created counts as success. A 200 OK, for example, is reported as an error
			// showing that status value.
			if (response == null || !HttpStatus.CREATED.equals(response.getStatusCode())) {
				output = Optional.of(new ErrorConcept(ErrorConcept.GOSEC_ERROR,
						baseUrl + " returned " + response.getStatusCodeValue()));
			}
        } catch(HttpClientErrorException e){
        	log.debug(baseUrl + "/services returned {}", e);
        	// A 4xx other than 409 overwrites the empty result with an error.
        	if (!HttpStatus.CONFLICT.equals(e.getStatusCode())){
        		output = Optional.of(new ErrorConcept(ErrorConcept.GOSEC_ERROR, e.getMessage()));
        	}
        }
		catch (final Exception e) {
			log.error("Exception registering service in gosec-services-daas, message: {}", e.getMessage());
			log.debug("Exception registering service in gosec-services-daas", e);
            output = Optional.of(new ErrorConcept(ErrorConcept.GOSEC_ERROR, e.getMessage()));
		}
		finally {
			// any other throwable is swallowed and the current result returned
			return output;
		}
    }
	
	 private void downloadCommandCenterCertificates() throws SecretVerifyException {
	        try {
	            // Both entries pass through `String.valueOf`, so a missing key yields the text
	            // "null" and does not fail here.
	            VaultResponse read = vault.read("/userland/certificates/command-center");

	            String keystoreCertificates   = String.valueOf(read.getData().get("deploy-api_crt"));
	            String keystorePrivateKey     = String.valueOf(read.getData().get("deploy-api_key"));
	            String truststoreCertificates = vault.getCertificationAuthorityChain();

	            // Both passwords come from the builder, which then uses them to write the keystore
	            // and truststore.
	            String keystorePassword = builder.getKeystorePassowrd();
	            String truststorePassword = builder.getTruststorePassowrd();

	            builder.buildKeystore(keystoreCertificates, keystorePrivateKey, keystorePassword);
	            builder.buildTruststore(truststoreCertificates, truststorePassword);
	        } catch (SecretVerifyException s){
	            throw s;
	        }catch (Exception e){
	            log.error("Unable to init gosec sense getting command-center cert, message: {}", e.getMessage());
	            log.debug("Unable to init gosec sense getting command-center cert", e);
	        }
	    }

	/**
	 *
	 * @param tenant to filter the request
	 * @return list of services of the specified tenant
	 */
	public List<GoSecServiceModel> getServices(String tenant) {
		log.debug("Services requested for tenant '{}'", tenant);

		try {
			// The tenant fills the `{tid}` URI variable, which `RestTemplate` expands and encodes.
			String retrieveAServicePath = gosec.getServices().getUrl().concat("/services?tid={tid}");
			final ResponseEntity<ArrayNode> response =
					rest.getForEntity(retrieveAServicePath, ArrayNode.class, tenant);

			if (response.getStatusCode().is2xxSuccessful()) {
				ArrayNode body = response.getBody();

				if (body != null) {

					// Walks the array in order and drops any element missing `sid`, `serviceType`
					// or `tid`. The constructor takes them in the order `sid`, `tid`,
					// `serviceType`. For example, `{"sid":"a","serviceType":"x","tid":"t"}`
					// becomes `GoSecServiceModel("a","t","x")`.
					return StreamSupport
							.stream(Spliterators.spliteratorUnknownSize(body.iterator(), Spliterator.ORDERED),
									false)
							.map(n -> new Tuple3<>(n.path("sid"), n.path("serviceType"), n.path("tid")))
							.filter(t -> !t._1.isMissingNode())
							.filter(t -> !t._2.isMissingNode())
							.filter(t -> !t._3.isMissingNode())
							.map(t -> new GoSecServiceModel(t._1.asText(), t._3.asText(), t._2.asText()))
							.collect(Collectors.toList());
				}
			}
			// Reached on a non-2xx status or a null body. Both cases, like an exception, end with
			// an empty list.
			log.error("Gosec Service DAAS REST API returned an unexpected response on services request for tenant '{}'",
					tenant);
		} catch (Exception e) {
			log.error("An unexpected error has been thrown on services request for tenant '{}'", tenant, e);
		}
		return Collections.emptyList();
	}

	/**
	 *
	 * @return for the specified id, the service stored in DaaS. Empty if no registerd application found
	 */
	public Option<GoSecServiceModel> getService(String serviceId) {

		log.debug("Service {} requested to gosec", serviceId);

		try {
			// The id fills the `{sid}` URI variable of the lookup path.
			String retrieveAServicePath = gosec.getServices().getUrl().concat("/services/id?sid={sid}");
			final ResponseEntity<JsonNode> response =
					rest.getForEntity(retrieveAServicePath, JsonNode.class, serviceId);

			if (response.getStatusCode().is2xxSuccessful()) {
				JsonNode body = response.getBody();

				if (body != null) {
					// Applies the same field mapping as `getServices` to a single object. The
					// inner map produces an `Option` nested inside an `Option`, and `getOrElse`
					// unwraps it, giving none when any field is missing.
					return Option.of(body)
							.map(n -> new Tuple3<>(n.path("sid"), n.path("serviceType"), n.path("tid")))
							.filter(t -> !t._1.isMissingNode())
							.filter(t -> !t._2.isMissingNode())
							.filter(t -> !t._3.isMissingNode())
							.map(t -> Option.of(new GoSecServiceModel(t._1.asText(), t._3.asText(), t._2
								.asText())))
							.getOrElse(Option::none);
				}
			}
			log.error("Gosec Service DAAS REST API returned an unexpected response on service request for '{}'",
					serviceId);

		} catch (HttpClientErrorException e) {
			// A 404 is the normal "not registered" answer, so it is not logged. It still returns
			// none, like every other failure.
			if (!HttpStatus.NOT_FOUND.equals(e.getStatusCode())){
				log.error("An unexpected error has been thrown on service request for '{}': {}", serviceId,
						e.getMessage());
			}

		} catch (Exception e) {
			log.error("An unexpected error has been thrown on service request for '{}': {}", serviceId,
					e.getMessage());
		}
		return Option.none();
	}

	/**
	 * Deletes the service in DaaS
	 * @return true if the service was deleted
	 */
	public boolean deleteService(GoSecServiceModel instance) {

		log.debug("Service {} requested to be removed from gosec, with tenant {} and serviceType {}", instance.getSid(),
				instance.getTid(), instance.getServiceType());


		try {
			// The query string is built by concatenation, not URI variables, so the values go in
			// exactly as held. The tenant parameter is named `tenant` here, while the lookups use
			// `tid`.
			String url = gosec.getServices().getUrl().concat("/services" +
					"?sid=" + instance.getSid() +
					"&serviceType=" + instance.getServiceType() +
					"&tenant=" + instance.getTid());

			HttpHeaders headers = new HttpHeaders();
			headers.add("Content-Type", "application/json");
			HttpEntity<String> request = new HttpEntity<>("", headers);
			final ResponseEntity<JsonNode> response =
					rest.exchange(url, HttpMethod.DELETE, request, JsonNode.class);
			// Any 2xx counts as deleted. A 404 or any other failure returns false, and the 404
			// case is not logged.
			if (response.getStatusCode().is2xxSuccessful()) {
				return true;
			}
			log.error("Gosec Service DAAS REST API returned an unexpected response on service request for '{}'",
					instance.getSid());

		} catch (HttpClientErrorException e) {
			if (!HttpStatus.NOT_FOUND.equals(e.getStatusCode())){
				log.error("An unexpected error has been thrown on service request for '{}': {}", instance.getSid(),
						e.getMessage());
			}

		} catch (Exception e) {
			log.error("An unexpected error has been thrown on service request for '{}': {}", instance.getSid(),
					e.getMessage());
		}
		return false;
	}



	/**
	 *
	 * @return All tenants registered in gosec
	 */
	public List<String> getTenants() {
		log.debug("All available tenants requested");

		try {
			// Uses the Identities URL, not the Services URL used by the other DaaS calls.
			String retrieveTenantsPath = gosec.getIdentities().getUrl().concat("/identities/tenants");
			final ResponseEntity<ArrayNode> response =
					rest.getForEntity(retrieveTenantsPath, ArrayNode.class);

			if (response.getStatusCode().is2xxSuccessful()) {
				ArrayNode body = response.getBody();

				if (body != null) {

					// Collects each element's `tid` as text and skips elements that have none.
					return StreamSupport
							.stream(Spliterators.spliteratorUnknownSize(body.iterator(), Spliterator.ORDERED),
									false)
							.map(n -> n.path("tid"))
							.filter(t -> !t.isMissingNode())
							.map(JsonNode::asText)
							.collect(Collectors.toList());
				}
				// Logged only for a 2xx response with a null body. A non-2xx status goes straight
				// to the empty list without a log entry.
				log.error("Gosec Identities DAAS REST API returned an unexpected response on tenants request");
			}
		} catch (Exception e) {
			log.error("An unexpected error has been thrown on tenants request: {}", e.getMessage());
		}
		return Collections.emptyList();
	}

	/**
	 * Replaces the template built in `initialize`. It affects every later call, including the
	 * Dyplon check.
	 */
	public void setRestTemplate(RestTemplate restTemplate) {
		this.rest = restTemplate;
	}

	/**
	 * Replaces the injected configuration that supplies both the Services and Identities base
	 * URLs.
	 */
	public void setServicesConfiguration(GosecConfiguration gosecConfiguration) {
		this.gosec = gosecConfiguration;
	}

}

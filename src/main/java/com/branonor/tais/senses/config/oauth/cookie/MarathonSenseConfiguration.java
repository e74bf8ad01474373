/*
 * Builds the Marathon RestTemplate and Feign clients for cookie-based SSO authentication, active
 * when spring.marathon.security.auth.basic is false. Both clients target spring.sso.url plus
 * /marathon and attach the admin token from SingleSignOnTokenResolver as the dcos-acs-auth-cookie
 * cookie. The RestTemplate does this through its own interceptor and the Feign client through
 * EosAuthentication. When the first active profile is test, both return plain clients pointed at
 * localhost with no authentication.
 */
package com.branonor.tais.senses.config.oauth.cookie;

import com.branonor.tais.senses.config.oauth.NaiveHostnameVerifier;
import com.branonor.tais.senses.config.oauth.NaiveSSLSocketFactory;
import com.branonor.tais.senses.config.oauth.RequestFactory;
import com.branonor.tais.senses.config.oauth.SingleSignOnTokenResolver;

import feign.Client;
import feign.RequestInterceptor;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import mesosphere.marathon.client.Marathon;
import mesosphere.marathon.client.MarathonClient;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.http.MediaType;
import org.springframework.http.client.ClientHttpRequestInterceptor;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriTemplateHandler;
import org.springframework.web.util.UriTemplateHandler;

@Configuration
@ConditionalOnExpression("${spring.marathon.security.auth.basic}==false")
public class MarathonSenseConfiguration {

	//TokenName for requests
	public static final String DCOS_ACS_AUTH_COOKIE = "dcos-acs-auth-cookie=";

	private static final String TEST_PROFILE = "test";

	@Autowired
	private Environment env;

	@Autowired
	private EosAuthentication eosAuthentication;

	@Autowired
	private SingleSignOnTokenResolver singleSignOnTokenResolver;

	@Bean
	public RestTemplate marathonRestClient() throws KeyStoreException, NoSuchAlgorithmException, KeyManagementException {
		RestTemplate rest = new RestTemplate();
		// Only the first active profile is checked, so a test profile listed second does not
		// select the local setup.
		if ( env.getActiveProfiles().length > 0 && TEST_PROFILE.equals(env.getActiveProfiles()[0])){
			UriTemplateHandler uth = new DefaultUriTemplateHandler();
			((DefaultUriTemplateHandler) uth).setBaseUrl("http://localhost");
			rest.setUriTemplateHandler(uth);
		} else {
			rest = new RestTemplate(RequestFactory.getSecureRequestFactory());
			// The base URL is the SSO host with /marathon appended, not a separate Marathon URL
			// property.
			String endpoint = marathonUrl(true).concat("/marathon");
			UriTemplateHandler uth = new DefaultUriTemplateHandler();
			((DefaultUriTemplateHandler) uth).setBaseUrl(endpoint);
			rest.setUriTemplateHandler(uth);
			rest.setErrorHandler(new ResponseErrorHandler(){
				@Override
				public boolean hasError(ClientHttpResponse clientHttpResponse) throws IOException {
					// With hasError always false, every response, including a 401, is handed back
					// to the caller rather than thrown. Because the retry aspect matches only
					// mesosphere.marathon.client methods, a 401 on this path gets no token reset
					// or retry.
					return false;
				}
				@Override
				public void handleError(ClientHttpResponse response) throws IOException {
				}
			});
			List<ClientHttpRequestInterceptor> interceptors = new ArrayList<>();
			interceptors.add((httpRequest, bytes, clientHttpRequestExecution) -> {
				Optional<String> token = singleSignOnTokenResolver.getAdminToken();
				// When no token can be obtained, the request still goes out, only without the
				// cookie.
				if(token.isPresent()){
					httpRequest.getHeaders().set("Cookie", DCOS_ACS_AUTH_COOKIE + token.get());
				}
				httpRequest.getHeaders().setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
				httpRequest.getHeaders().setContentType(MediaType.APPLICATION_JSON);
				return clientHttpRequestExecution.execute(httpRequest, bytes);
			});
			rest.setInterceptors(interceptors);
		}	
		return rest;
	}

	@Bean
	public Marathon marathonClient() throws KeyManagementException, NoSuchAlgorithmException {
		if ( env.getActiveProfiles().length > 0 && TEST_PROFILE.equals(env.getActiveProfiles()[0]) ) {
			// The test client uses the library defaults, without the custom Feign client or
			// EosAuthentication.
			return MarathonClient.getInstance("localhost");
		}
		String endpoint = marathonUrl(true).concat("/marathon");
		// Registering EosAuthentication as the interceptor is what lets MarathonClientAspect clear
		// its token on a 401 and retry with a fresh login.
		return MarathonClient.getInstance(endpoint, feignClient(), new RequestInterceptor[]{this.eosAuthentication});
	}

	@Bean
	public Client feignClient() throws NoSuchAlgorithmException, KeyManagementException{
		return new Client.Default(new NaiveSSLSocketFactory(marathonUrl(false)),
				new NaiveHostnameVerifier(marathonUrl(false)));
	}

	private String marathonUrl(boolean protocol){
		if(protocol){
			return env.getProperty("spring.sso.url");
		} else {
			return env.getProperty("spring.sso.url").replaceAll("https://", "").replaceAll("http://", "");
		}

	}

}

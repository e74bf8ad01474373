/*
 * Polls the Mesos master on a cron schedule outside the test profile. It fetches frameworks and
 * hands them to the Mesos service, then fetches slaves, stores them, and for each returned slave
 * id queries that agent's state to update its frameworks. Two REST clients are built once after
 * injection, one based at the leader URL and one at the agents URL. Every request carries the auth
 * cookie when an admin token is available. Failures are logged per call, so a failed frameworks
 * fetch does not stop the slaves fetch, and one failed agent does not stop the others.
 */
package com.branonor.tais.schedulers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.branonor.tais.senses.config.oauth.RequestFactory;
import com.branonor.tais.senses.config.oauth.SingleSignOnTokenResolver;
import com.branonor.tais.service.MesosService;
import com.branonor.tais.service.model.mesos.MesosSlave;

import io.vavr.control.Try;

import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Profile;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.DefaultUriTemplateHandler;

/**
 * Scheduler that retrieves and stores the information about mesos status
 */

@Profile("!test")
@EnableScheduling
@Component
public class MesosScheduler {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Prefix for the Cookie header value; the admin token is appended directly after the equals
     * sign.
     */
    public static final String DCOS_ACS_AUTH_COOKIE = "dcos-acs-auth-cookie=";
    private RestTemplate masterClient;
    private RestTemplate agentsClient;

    @Autowired
    private MesosService mesosService;

    @Autowired
    private SingleSignOnTokenResolver ssoTokenResolver;

    @Value("${spring.mesos.leader-url:https://leader.mesos}")
    private String mesosLeaderUrl;

    /**
     * Defaults to the same host as the leader URL, so without configuration both clients share one
     * base.
     */
    @Value("${spring.mesos.agents-url:https://leader.mesos}")
    private String mesosAgentsUrl;


    /**
     * Runs once after field injection, so the URL properties are already set when the base URLs
     * are applied; fetchMesosTasks relies on the clients created here.
     */
    @PostConstruct
    private void init() throws Exception {

        masterClient = new RestTemplate(RequestFactory.getSecureRequestFactory());
        agentsClient = new RestTemplate(RequestFactory.getSecureRequestFactory());

        DefaultUriTemplateHandler masterTpl = new DefaultUriTemplateHandler();
        DefaultUriTemplateHandler agentsTpl = new DefaultUriTemplateHandler();

        masterTpl.setBaseUrl(mesosLeaderUrl);
        agentsTpl.setBaseUrl(mesosAgentsUrl);

        masterClient.setUriTemplateHandler(masterTpl);
        agentsClient.setUriTemplateHandler(agentsTpl);

    }

    @Scheduled(cron = "${spring.mesos.refresh}")
    public void fetchMesosTasks() {
        long now = System.currentTimeMillis();

        HttpHeaders headers = new HttpHeaders();

        Optional<String> adminToken = ssoTokenResolver.getAdminToken();
        if (adminToken.isPresent()) {
            headers.set(HttpHeaders.COOKIE, DCOS_ACS_AUTH_COOKIE + adminToken.get());
        }
        // The same header-only GET entity, with no body, is reused for the master requests and
        // every agent request.
        HttpEntity<String> request = new HttpEntity(null, headers);

        // A non-2xx status makes filter fail the Try, so updateMesosJson is skipped and the
        // failure is logged like any exception.
        Try.of(() -> masterClient.exchange("/frameworks", HttpMethod.GET, request, JsonNode.class))
                .filter(response -> response.getStatusCode().is2xxSuccessful())
                .andThenTry(response -> mesosService.updateMesosJson(response.getBody()))
                .onFailure(e -> logger.error("Unable to fetch mesos frameworks. Mesos responded <{}>", e.getMessage()));

        Try.of(() -> masterClient.exchange("/slaves", HttpMethod.GET, request, JsonNode.class))
                .filter(response -> response.getStatusCode().is2xxSuccessful())
                .mapTry(response -> mesosService.updateSlavesJson(response.getBody()))
                .map(slaves -> slaves.stream()
                        .map(MesosSlave::getId)
                        .map(id ->
                                Try.of(() -> agentsClient.exchange(
                                        "/agent/".concat(id)
                                                .concat("/state"), HttpMethod.GET, request, JsonNode.class))
                                        .filter(response -> response.getStatusCode().is2xxSuccessful())
                                        .andThen(status -> mesosService
                                                .updateAgentStatus(status.getBody().at("/id").asText(),
                                                        (ArrayNode)status.getBody().at("/frameworks")))
                                        .onFailure(e -> logger.error(
                                                "Unable to fetch agent state due to {}", e.getMessage()))
                        ).collect(Collectors.toList())).onFailure(
                e -> logger.error("Unable to fetch mesos slaves. Mesos responded <{}>", e.getMessage()));



        logger.debug("Mesos update took {} ms", System.currentTimeMillis() - now);

    }

}

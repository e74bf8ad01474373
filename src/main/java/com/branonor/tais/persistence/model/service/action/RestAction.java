package com.branonor.tais.persistence.model.service.action;

import com.branonor.tais.persistence.model.ErrorConcept;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lombok.Data;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestTemplate;

/**
 * Action which performs a request to a Rest service: verb, path, body and headers are sent
 * through the client, and the answer is right when its status is one of expect (any 2xx when
 * expect is empty).
 */
@JsonDeserialize(as = RestAction.class)
@Data
public class RestAction implements ParameterizedAction<String>, EvaluableAction {

    private String id;

    /**
     * JavaScript guard; the action runs only when it yields true.
     */
    private String evaluate;

    private HttpMethod verb;

    private String path;

    private JsonNode body;

    private JsonNode headers;

    private List<Integer> expect;

    /**
     * Set by the caller before execution.
     */
    @JsonIgnore
    private transient RestTemplate client;

    public RestAction() {
    }

    public RestAction(HttpMethod verb, String path, int expect) {
        this(verb, path, Collections.singletonList(expect));
    }

    public RestAction(HttpMethod verb, String path, List<Integer> expect) {
        this.verb = verb;
        this.path = path;
        this.expect = expect;
    }

    /**
     * Sends the request to the action's own path.
     */
    @Override
    public ActionResponse execute() {
        return execute(getPath());
    }

    /**
     * Sends the request to the first given url.
     */
    @Override
    public ActionResponse execute(String... input) {
        String url = input[0];

        HttpHeaders httpHeaders = new HttpHeaders();
        if (getHeaders() != null) {
            getHeaders().fields().forEachRemaining(h -> httpHeaders.set(h.getKey(), h.getValue().asText()));
        }

        int status;
        String answer;
        try {
            ResponseEntity<String> response =
                    client.exchange(url, getVerb(), new HttpEntity<>(getBody(), httpHeaders), String.class);
            status = response.getStatusCodeValue();
            answer = response.getBody();
        } catch (HttpStatusCodeException e) {
            status = e.getRawStatusCode();
            answer = e.getResponseBodyAsString();
        }

        boolean expected = (getExpect() == null || getExpect().isEmpty())
                ? status / 100 == 2
                : getExpect().contains(status);

        if (expected) {
            return ActionResponse.builder().id(id).code(status).build();
        }
        return ActionResponse.builder().id(id).code(status)
                .errors(Arrays.asList(new ErrorConcept(ErrorConcept.GENERAL_ERROR,
                        getVerb() + " " + url + " returned " + status
                                + (answer != null ? ": " + answer : ""))))
                .build();
    }
}

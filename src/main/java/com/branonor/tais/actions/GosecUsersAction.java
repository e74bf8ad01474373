/*
 * Turns each entry of the users list into a Gosec user by parsing it twice with the SDL parser,
 * then sends one POST per user to the users path and gathers the errors of every failed request.
 * The request settings (expected codes, verb and body) are inherited shared state, so each request
 * sets them just before sending, and the stream must stay sequential.
 */
package com.branonor.tais.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.branonor.tais.actions.sdl.GosecUser;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.service.action.ActionResponse;
import com.branonor.tais.sdl.SDLParser;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.ToString;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * Creates Gosec users one at a time for the tenant. The result is 200 when every user succeeds and
 * 500 with all collected errors otherwise.
 */
@ToString
@JsonDeserialize(as = GosecUsersAction.class)
public class GosecUsersAction extends SDLRestAction implements TenantBasedAction{

    /**
     * Must be set before execute is called; an empty list yields 200 with no requests sent.
     */
    private List<String> users;

    /**
     * Left out of JSON, so it is supplied through setTenant and used only in the request body.
     */
    @JsonIgnore
    private String tenant;

    public GosecUsersAction() {
        setPath("/users");
    }

    @Override
    public ActionResponse execute() {

        if (getSdl() == null) {
            // A parser over the sdl package is created on first use and kept for later runs.
            setSdl(new SDLParser("com.branonor.tais.actions.sdl"));
        }

        // Entries that parse to empty on either pass, or to anything other than a GosecUser, are
        // skipped without any error.
        List<ErrorConcept> responses = users.stream()
                .map(u -> getSdl().parse(u))
                .filter(Optional::isPresent)
                .map(s -> getSdl().parse(s.get()))
                .filter(Optional::isPresent)
                .filter(o -> o.get() instanceof GosecUser)
                .map(u -> ((GosecUser) u.get()))
                .map(this::execute)
                .filter(r -> !r.getErrors().isEmpty())
                .flatMap(r -> r.getErrors().stream())
                .collect(Collectors.toList());

        if (responses.isEmpty()) {
            return ActionResponse.builder().code(200).build();
        }

        return ActionResponse.builder().code(500).errors(responses).build();
    }

    private ActionResponse execute(GosecUser user) {
        // A 409 is accepted, so a user that already exists counts as success and is not updated.
        setExpect(Arrays.asList(HttpStatus.CREATED.value(), HttpStatus.CONFLICT.value()));
        setVerb(HttpMethod.POST);
        // Each call replaces the previous user's body, so the body always matches the user being
        // sent.
        setBody(buildBody(user));
        return super.execute(getPath());
    }

    private JsonNode buildBody(GosecUser user) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode body = mapper.createObjectNode();
        body.put("uid", user.getId());
        body.put("name", user.getName());
        body.put("email", user.getEmail());
        // The user is tied only to this action's tenant. The gids array is sent empty when the
        // user has no groups.
        body.putArray("tids").add(tenant);
        ArrayNode gids = body.putArray("gids");
        if (user.getGroups() != null) {
            // The group list is converted to a JSON array, so groups ["a", "b"] give gids ["a",
            // "b"].
            gids.addAll((ArrayNode) mapper.valueToTree(user.getGroups()));
        }
        return body;
    }

    public void setUsers(List<String> users) {
        this.users = users;
    }

    @Override
    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public List<String> getUsers() {
        return users;
    }

    @Override
    public String getTenant() {
        return tenant;
    }
}

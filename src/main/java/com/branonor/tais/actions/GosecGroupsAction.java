/*
 * Creates or updates each listed group on the groups endpoint. Every entry is parsed twice through
 * the SDL parser, and each resulting GosecGroup is looked up with GET, then sent with PATCH when
 * the lookup returns 200 or with POST otherwise. The verb, expected codes and body are inherited
 * state that is reset before every call, so the requests must run one after another. Errors from
 * all groups are gathered into one response with code 500, or code 200 when there are none.
 */
package com.branonor.tais.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.branonor.tais.actions.sdl.GosecGroup;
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

@ToString
@JsonDeserialize(as = GosecGroupsAction.class)
public class GosecGroupsAction extends SDLRestAction implements TenantBasedAction {

    private List<String> groups;

    @JsonIgnore
    private String tenant;

    public GosecGroupsAction() {
        setPath("/groups");
    }

    @Override
    public ActionResponse execute() {

        if (getSdl() == null) {
            setSdl(new SDLParser("com.branonor.tais.actions.sdl"));
        }

        // A null groups list throws NullPointerException; entries that parse to empty, or to
        // something other than a GosecGroup, are skipped without an error.
        List<ErrorConcept> responses = groups.stream()
                .map(g -> getSdl().parse(g))
                .filter(Optional::isPresent)
                .map(s -> getSdl().parse(s.get()))
                .filter(Optional::isPresent)
                .filter(o -> o.get() instanceof GosecGroup)
                .map(g -> ((GosecGroup) g.get()))
                .map(this::execute)
                .filter(r -> !r.getErrors().isEmpty())
                .flatMap(r -> r.getErrors().stream())
                .collect(Collectors.toList());

        if (responses.isEmpty()) {
            return ActionResponse.builder().code(200).build();
        }

        return ActionResponse.builder().code(500).errors(responses).build();
    }

    private ActionResponse execute(GosecGroup group) {

        ActionResponse response = executeGet(group);

        // A lookup that reports errors is returned as it is and nothing is written; a clean lookup
        // with any code other than 200, such as 404, leads to a POST.
        if (response.getErrors().isEmpty()) {
            if (200 == response.getCode()) {
                return executePatch(group);
            } else {
                return executePost(group);
            }
        }

        return response;
    }

    private ActionResponse executeGet(GosecGroup group) {
        setExpect(Arrays.asList(HttpStatus.OK.value(), HttpStatus.NOT_FOUND.value()));
        setVerb(HttpMethod.GET);
        // Clears the body left by an earlier group's POST or PATCH, so the GET sends none.
        setBody(null);
        return super.execute(getPath() + "/" + group.getId());
    }

    private ActionResponse executePost(GosecGroup group) {
        setExpect(Arrays.asList(HttpStatus.CREATED.value()));
        setVerb(HttpMethod.POST);
        setBody(buildBody(group));
        return super.execute(getPath());
    }

    private ActionResponse executePatch(GosecGroup group) {
        setExpect(Arrays.asList(HttpStatus.NO_CONTENT.value()));
        setVerb(HttpMethod.PATCH);
        setBody(buildBody(group));
        return super.execute(getPath() + "/" + group.getId());
    }

    private JsonNode buildBody(GosecGroup group) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode body = mapper.createObjectNode();
        body.put("gid", group.getId());
        body.put("name", group.getName());
        // The group is tied only to this action's tenant, and uids is always present, empty when
        // the group has no users; for id g1, name ops, tenant t1 and no users the body is {gid:
        // g1, name: ops, tids: [t1], uids: []}.
        body.putArray("tids").add(tenant);
        ArrayNode uids = body.putArray("uids");
        if (group.getUsers() != null) {
            uids.addAll((ArrayNode) mapper.valueToTree(group.getUsers()));
        }
        return body;
    }

    public void setGroups(List<String> groups) {
        this.groups = groups;
    }

    @Override
    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public List<String> getGroups() {
        return groups;
    }

    @Override
    public String getTenant() {
        return tenant;
    }
}

/*
 * Turns a policy description into a JSON body for the policies endpoint and sends it, creating the
 * policy with POST when no pid is set and replacing it with PUT at /policies/{pid} otherwise.
 * execute first creates the SDL parser if none is set, then picks the verb and path, then builds
 * the body. Building the body parses each ACL string through that parser, and the inherited REST
 * call sends the request and accepts 200 or 201.
 */
package com.branonor.tais.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.branonor.tais.actions.sdl.ACL;
import com.branonor.tais.persistence.model.service.action.ActionResponse;
import com.branonor.tais.sdl.SDLParser;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;
import org.springframework.http.HttpMethod;

@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
@ToString
@JsonDeserialize(as = GosecAclAction.class)
public class GosecAclAction extends SDLRestAction implements TenantBasedAction {

    private String name;
    private String[] groups;
    private String[] users;
    private List<GosecService> services;

    /**
     * Kept out of JSON; it is filled in through TenantBasedAction and sent as the body's tid.
     */
    @JsonIgnore
    private String tenant;

    /**
     * Kept out of JSON; whether it is set alone decides between creating and replacing the policy.
     */
    @JsonIgnore
    private String pid;

    public GosecAclAction() {
        setPath("/policies");
    }

    private JsonNode buildPolicyBody() {

        ObjectMapper mapper = new ObjectMapper();

        ObjectNode body = mapper.createObjectNode();

        body.put("name", name);
        body.put("tid", tenant);

        // groups and users are optional, and their keys are left out when null, but services must
        // be set, since iterating a null list throws NullPointerException.
        if (groups != null) {
            body.putArray("gids").addAll((ArrayNode) mapper.valueToTree(groups));
        }

        if (users != null) {
            body.putArray("uids").addAll((ArrayNode) mapper.valueToTree(users));
        }

        final ArrayNode servicesArrayNode = body.putArray("services");

        services.forEach(s -> {

            ObjectNode serviceNode = mapper.createObjectNode();

            ArrayNode instancesArrayNode = serviceNode.putArray("instances");

            serviceNode.put("serviceType", s.getType());
            serviceNode.put("version", s.getVersion());

            s.getInstances().forEach(i -> {

                ObjectNode instanceNode = mapper.createObjectNode();

                instanceNode.put("sid", i.getInstance());
                // Every instance is sent with status READY, whatever the input holds.
                instanceNode.put("status", "READY");

                // Each ACL string is parsed, and that result is parsed again; entries that come
                // back empty from either pass are dropped without an error, while a second result
                // that is not an ACL makes the cast throw ClassCastException.
                List<JsonNode> acls = i.getAcls().stream()
                        .map(acl -> getSdl().parse(acl))
                        .filter(Optional::isPresent)
                        .map(o -> getSdl().parse(o.get()))
                        .filter(Optional::isPresent)
                        .map(Optional::get)
                        .map(ACL.class::cast)
                        .map(acl -> buildAclBody(acl, mapper))
                        .collect(Collectors.toList());

                instanceNode.putArray("acls").addAll((ArrayNode) mapper.valueToTree(acls));

                instancesArrayNode.add(instanceNode);
            });

            servicesArrayNode.add(serviceNode);
        });

        return body;
    }

    private JsonNode buildAclBody(ACL acl, ObjectMapper mapper) {

        ObjectNode body = mapper.createObjectNode();

        // The allow and deny values must serialize to JSON arrays, or the cast to ArrayNode fails.
        body.putArray("actionsAllow").addAll((ArrayNode) mapper.valueToTree(acl.getAllow()));
        body.putArray("actionsDeny").addAll((ArrayNode) mapper.valueToTree(acl.getDeny()));
        body.put("name", acl.getName());
        body.put("recursive", acl.getRecursive());
        body.put("resourceType", acl.getType());
        body.put("tls", acl.getTls());

        return body;
    }

    @Override
    public ActionResponse execute(String... input) {

        // The parser has to exist before buildPolicyBody runs, because every ACL is parsed through
        // it.
        if (getSdl() == null) {
            setSdl(new SDLParser("com.branonor.tais.actions.sdl"));
        }

        setExpect(Arrays.asList(201, 200));
        if (getPid() == null) {
            setVerb(HttpMethod.POST);
        } else {
            setVerb(HttpMethod.PUT);
            // For pid p1 the path becomes /policies/p1, and this new path is stored on the action
            // as well as used for the request.
            setPath(getPath().concat("/").concat(getPid()));
        }
        setBody(buildPolicyBody());

        // The input arguments are not used; the stored path is sent instead.
        return super.execute(getPath());
    }


    @AllArgsConstructor
    @NoArgsConstructor
    @Data
    @ToString
    public static class GosecService {
        private String type;
        private String version;
        private List<GosecInstance> instances;
    }

    @AllArgsConstructor
    @NoArgsConstructor
    @Data
    @ToString
    public static class GosecInstance {
        private String instance;
        private List<String> acls;
    }
}

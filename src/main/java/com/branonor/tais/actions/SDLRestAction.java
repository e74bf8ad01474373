/*
 * Base for REST actions that carry an SDL parser, with the request settings that subclasses
 * compute at run time hidden from JSON.
 */
package com.branonor.tais.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.branonor.tais.persistence.model.service.action.RestAction;
import com.branonor.tais.sdl.SDLParser;

import java.util.List;

import lombok.Getter;
import lombok.Setter;
import org.springframework.http.HttpMethod;

@Getter
@Setter
public abstract class SDLRestAction extends RestAction implements SDLAction {

    @JsonIgnore
    @Override
    public String getPath() {
        return super.getPath();
    }

    @JsonIgnore
    @Override
    public JsonNode getBody() {
        return super.getBody();
    }

    @JsonIgnore
    @Override
    public JsonNode getHeaders() {
        return super.getHeaders();
    }

    @JsonIgnore
    @Override
    public HttpMethod getVerb() {
        return super.getVerb();
    }

    @JsonIgnore
    @Override
    public List<Integer> getExpect() {
        return super.getExpect();
    }

    @JsonIgnore
    private SDLParser sdl;

}

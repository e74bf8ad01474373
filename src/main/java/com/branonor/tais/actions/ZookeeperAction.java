package com.branonor.tais.actions;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.branonor.tais.actions.sdl.ZNode;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.service.action.ActionResponse;
import com.branonor.tais.sdl.SDLParser;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.springframework.http.HttpMethod;

@Data @EqualsAndHashCode(callSuper = false)
@JsonDeserialize(as=ZookeeperAction.class)
public class ZookeeperAction extends SDLSchedulerAction implements TargetedAction {

    private List<String> znodes;
    private String target;

    public ZookeeperAction(){
        super();
        // The path ends in "path=", so each znode name is appended as that query parameter's
        // value.
        this.setPath("/v1/dbaas/create/znode?path=");
    }

    @Override
    public ActionResponse execute() {
        if (this.getSdl()==null){
            this.setSdl(new SDLParser("com.branonor.tais.actions.sdl"));
        }
        // Both 200 and 304 are accepted as expected responses for each znode request.
        this.setExpect(Arrays.asList(200,304));
        this.setVerb(HttpMethod.POST);
        // The prefix is read once before the loop, so each znode name is appended to it and not to
        // the previous znode's path. It is put back after each request, so a later run of this
        // action starts from it too.
        String basePath = this.getPath();

        // Each entry is parsed, then parsed again, and only ZNode results are sent, one request
        // per znode; an entry that gives nothing on either pass is skipped. Only the errors are
        // kept, so an empty list means every request succeeded.
        List<ErrorConcept> responses = znodes.stream()
                .map(znode -> this.getSdl().parse(znode))
                .filter(Optional::isPresent)
                .map(Optional::get)
                .map( sentence -> this.getSdl().parse(sentence))
                .filter(Optional::isPresent)
                .filter(op -> op.get() instanceof ZNode)
                .map(znode -> {
                        this.setPath(basePath + ((ZNode)znode.get()).getName());
                        try {
                            return super.execute();
                        } finally {
                            this.setPath(basePath);
                        }
                })
                .filter( response -> !response.getErrors().isEmpty())
                .flatMap(response -> response.getErrors().stream())
                .collect(Collectors.toList());

        // Any error from any znode makes the whole action answer 500, carrying all collected
        // errors.
        if (responses.isEmpty()){
            return ActionResponse.builder().code(200).build();
        }else{
            return ActionResponse.builder().code(500)
                    .errors(responses)
                    .build();
        }
    }

}

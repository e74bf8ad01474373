package com.branonor.tais.actions;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.branonor.tais.actions.sdl.DB;
import com.branonor.tais.persistence.model.ErrorConcept;
import com.branonor.tais.persistence.model.service.action.ActionResponse;
import com.branonor.tais.sdl.SDLParser;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * PostgreSQL Database Action.
 *
 */
@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
@ToString
@JsonDeserialize(as = PostgreSqlAction.class)
public class PostgreSqlAction extends SDLSchedulerAction implements TargetedAction {

    private List<String> databases;
    private String target;

    public PostgreSqlAction() {
        setPath("/v1/dbaas/create/database/");
    }

    /**
     * Execute a PostgreSQL action against some target.
     *
     * @return 200 when every database was handled, 500 with the collected errors otherwise
     */
    @Override
    public ActionResponse execute() {

        if (getSdl() == null) {
            setSdl(new SDLParser("com.branonor.tais.actions.sdl"));
        }

        // Both 200 and 304 count as success for every database.
        setExpect(Arrays.asList(HttpStatus.OK.value(), HttpStatus.NOT_MODIFIED.value()));
        setVerb(HttpMethod.POST);
        // The base path is captured once, so each name is appended to the base and not to the path
        // of the previous database. For example, "sales" gives "/v1/dbaas/create/database/sales".
        // It is put back after each request, so a later run of this action starts from it too.
        String basePath = getPath();

        // Entries that parse to empty on either pass are skipped without any error.
        List<ErrorConcept> responses = databases.stream()
                .map(db -> getSdl().parse(db))
                .filter(Optional::isPresent)
                .map(sdl -> getSdl().parse(sdl.get()))
                .filter(Optional::isPresent)
                .filter(operation -> operation.get() instanceof DB)
                .map(db -> {
                    setPath(basePath + ((DB) db.get()).getName());
                    try {
                        return super.execute();
                    } finally {
                        setPath(basePath);
                    }
                })
                .filter(response -> !response.getErrors().isEmpty())
                .flatMap(response -> response.getErrors().stream())
                .collect(Collectors.toList());

        if (responses.isEmpty()) {
            return ActionResponse.builder().code(HttpStatus.OK.value()).build();
        }

        return ActionResponse.builder().code(HttpStatus.INTERNAL_SERVER_ERROR.value()).errors(responses).build();

    }

}

/*
 * Scheduler action base that adds an SDL parser, kept out of JSON; equals and hashCode compare
 * only that parser, not SchedulerAction's fields.
 */
package com.branonor.tais.actions;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.branonor.tais.persistence.model.service.action.SchedulerAction;
import com.branonor.tais.sdl.SDLParser;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@EqualsAndHashCode(callSuper = false)
@ToString
public abstract class SDLSchedulerAction extends SchedulerAction implements SDLAction {

    @JsonIgnore
    private SDLParser sdl;

}

package com.branonor.tais.actions.sdl;

import com.branonor.tais.sdl.SDL;

import java.util.List;

import lombok.Data;

/**
 * Gosec group of a GosecGroupsAction, in SDL: GosecGroup(id 'g1', name 'Group 1', users [u1, u2]).
 */
@Data
@SDL
public class GosecGroup {
    private String id;
    private String name;
    private List<String> users;
}

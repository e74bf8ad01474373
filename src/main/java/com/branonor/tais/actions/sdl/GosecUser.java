package com.branonor.tais.actions.sdl;

import com.branonor.tais.sdl.SDL;

import java.util.List;

import lombok.Data;

/**
 * Gosec user of a GosecUsersAction, in SDL:
 * GosecUser(id 'u1', name 'User 1', email 'u1@example.com', groups [g1]).
 */
@Data
@SDL
public class GosecUser {
    private String id;
    private String name;
    private String email;
    private List<String> groups;
}

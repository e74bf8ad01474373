package com.branonor.tais.actions.sdl;

import com.branonor.tais.sdl.SDL;

import lombok.Data;

/**
 * Database of a PostgreSqlAction, in SDL: DB(name 'sales').
 */
@Data
@SDL
public class DB {
    private String name;
}

package com.branonor.tais.actions.sdl;

import com.branonor.tais.sdl.SDL;

import lombok.Data;

/**
 * Znode of a ZookeeperAction, in SDL: ZNode(name '/service/data').
 */
@Data
@SDL
public class ZNode {
    private String name;
}

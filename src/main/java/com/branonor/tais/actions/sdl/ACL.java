package com.branonor.tais.actions.sdl;

import com.branonor.tais.sdl.SDL;

import java.util.List;

import lombok.Data;

/**
 * ACL of a Gosec policy instance (GosecAclAction), in SDL:
 * ACL(name '/data', type 'path', allow [read, write], deny [delete], recursive true, tls false).
 */
@Data
@SDL
public class ACL {
    private String name;
    private String type;
    private List<String> allow;
    private List<String> deny;
    private Boolean recursive;
    private Boolean tls;
}

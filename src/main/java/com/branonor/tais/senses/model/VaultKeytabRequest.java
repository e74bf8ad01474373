package com.branonor.tais.senses.model;

import lombok.Data;

/**
 * Configuration of the Vault kerberos plugin (POST /kerberos/config/{database}); the field names
 * are the plugin's parameter names.
 */
@Data
public class VaultKeytabRequest {

    private String plugin_name;
    private String allowed_roles;
    private String kerberos_host;
    private String kerberos_port;
    private String principal;
    private String user_admin;
    private String key_tab_user_admin;
    private String vault_token;
    private String dir_tmp;
    private String vault_address;
}

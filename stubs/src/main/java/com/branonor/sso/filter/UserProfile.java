/*
 * Stand-in for the maker's SSO library class com.branonor.sso.filter.UserProfile (no registry
 * serves that library): the user an SSO cookie identifies.
 */
package com.branonor.sso.filter;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class UserProfile {

    private String cn;
    private String tenant;
    private String[] groups;
    private String mail;
    private String uid;

    public UserProfile(String cn, String tenant) {
        this.cn = cn;
        this.tenant = tenant;
    }
}

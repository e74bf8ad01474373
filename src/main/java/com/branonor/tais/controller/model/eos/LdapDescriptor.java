/*
 * Binds LDAP directory settings from JSON and turns them into GlobalParameter entries under
 * "/security/ldap". The base class emits one entry per field declared here, named after the field.
 * The override then appends a base DN derived from userDn plus three fixed pool settings.
 * SecurityDescriptor reaches it when its reflective pass finds the ldap field.
 */
package com.branonor.tais.controller.model.eos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.branonor.tais.persistence.model.GlobalParameter;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LdapDescriptor extends ObjectDescriptor{


    /**
     * Path prefix for every entry this descriptor emits, both reflected and added.
     */
    public String getPath(){
        return "/security/ldap";
    }

    /**
     * Field names double as parameter names, so renaming or adding a public field changes the
     * emitted set. Each field yields an entry, even when unset and holding null or 0.
     */
    public String adminrouterAuthorizedGroup;
    public String ldapUserDescription;
    public String ldapSchema;
    public String url;
    public String linkUser;
    public String ldapUserMail;
    /**
     * Source of the derived ldapBase entry, so it must be set and contain "dc".
     */
    public String userDn;
    /**
     * Primitive, so it is 0 when the JSON omits it and is emitted as 0.
     */
    public int port;
    public String ldapUserName;
    public String ldapUserId;
    public String ldapGroupId;
    public String groupQueryAll;
    public String managerDn;
    public String ldapGroupMember;
    public String adminUserUuid;
    public String userQueryAll;
    public String ldapGroupDescription;
    public String distinguishedName;
    public String groupDN;
    public String groupByUserQuery;


    @Override
    public List<GlobalParameter> createGlobalParameters(EosDescriptor descriptor) throws IllegalArgumentException, IllegalAccessException {
        // Reflected field entries come first, followed by ldapBase and then the pool sizes and
        // validation period.
        List<GlobalParameter> globalParameters = super.createGlobalParameters(descriptor);
        // ldapBase is userDn from the first occurrence of "dc" to its end:
        // "uid=admin,ou=people,dc=corp,dc=local" gives "dc=corp,dc=local". Without "dc", indexOf
        // returns -1 and substring throws StringIndexOutOfBoundsException. A null userDn throws
        // NullPointerException. The match is a plain substring search, not a search for a "dc="
        // component.
        String base = userDn.substring(userDn.indexOf("dc"), userDn.length());
        globalParameters.add(new GlobalParameter(getPath(), "ldapBase",base));
        // The pool values are constants and are not read from JSON.
        globalParameters.add(new GlobalParameter(getPath(),"ldapPoolMinSize", 1,false));
        globalParameters.add(new GlobalParameter(getPath(),"ldapPoolMaxSize", 10,false));
        globalParameters.add(new GlobalParameter(getPath(),"ldapPoolValidatePeriod", 30,false));
        return globalParameters;
    }

    public String getAdminrouterAuthorizedGroup() {
        return adminrouterAuthorizedGroup;
    }

    public void setAdminrouterAuthorizedGroup(String adminrouterAuthorizedGroup) {
        this.adminrouterAuthorizedGroup = adminrouterAuthorizedGroup;
    }

    public String getLdapUserDescription() {
        return ldapUserDescription;
    }

    public void setLdapUserDescription(String ldapUserDescription) {
        this.ldapUserDescription = ldapUserDescription;
    }

    public String getLdapSchema() {
        return ldapSchema;
    }

    public void setLdapSchema(String ldapSchema) {
        this.ldapSchema = ldapSchema;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getLinkUser() {
        return linkUser;
    }

    public void setLinkUser(String linkUser) {
        this.linkUser = linkUser;
    }

    public String getLdapUserMail() {
        return ldapUserMail;
    }

    public void setLdapUserMail(String ldapUserMail) {
        this.ldapUserMail = ldapUserMail;
    }

    public String getUserDn() {
        return userDn;
    }

    public void setUserDn(String userDn) {
        this.userDn = userDn;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getLdapUserName() {
        return ldapUserName;
    }

    public void setLdapUserName(String ldapUserName) {
        this.ldapUserName = ldapUserName;
    }

    public String getLdapUserId() {
        return ldapUserId;
    }

    public void setLdapUserId(String ldapUserId) {
        this.ldapUserId = ldapUserId;
    }

    public String getLdapGroupId() {
        return ldapGroupId;
    }

    public void setLdapGroupId(String ldapGroupId) {
        this.ldapGroupId = ldapGroupId;
    }

    public String getGroupQueryAll() {
        return groupQueryAll;
    }

    public void setGroupQueryAll(String groupQueryAll) {
        this.groupQueryAll = groupQueryAll;
    }

    public String getManagerDn() {
        return managerDn;
    }

    public void setManagerDn(String managerDn) {
        this.managerDn = managerDn;
    }

    public String getLdapGroupMember() {
        return ldapGroupMember;
    }

    public void setLdapGroupMember(String ldapGroupMember) {
        this.ldapGroupMember = ldapGroupMember;
    }

    public String getAdminUserUuid() {
        return adminUserUuid;
    }

    public void setAdminUserUuid(String adminUserUuid) {
        this.adminUserUuid = adminUserUuid;
    }

    public String getUserQueryAll() {
        return userQueryAll;
    }

    public void setUserQueryAll(String userQueryAll) {
        this.userQueryAll = userQueryAll;
    }

    public String getLdapGroupDescription() {
        return ldapGroupDescription;
    }

    public void setLdapGroupDescription(String ldapGroupDescription) {
        this.ldapGroupDescription = ldapGroupDescription;
    }

    public String getDistinguishedName() {
        return distinguishedName;
    }

    public void setDistinguishedName(String distinguishedName) {
        this.distinguishedName = distinguishedName;
    }

    public String getGroupDN() {
        return groupDN;
    }

    public void setGroupDN(String groupDN) {
        this.groupDN = groupDN;
    }

    public String getGroupByUserQuery() {
        return groupByUserQuery;
    }

    public void setGroupByUserQuery(String groupByUserQuery) {
        this.groupByUserQuery = groupByUserQuery;
    }
}

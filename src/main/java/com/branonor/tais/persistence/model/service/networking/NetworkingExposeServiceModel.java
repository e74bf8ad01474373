/*
 * Carries twenty-two nullable settings (numbers, flags and strings) with plain getters and
 * setters, and no logic beyond equality, hashing and text output. Jackson reads and writes it
 * through those accessors, in the order the annotation fixes. equals and hashCode cover the same
 * twenty fields. They leave out id and vaultCertificatesPath, so two entries that differ only in
 * those count as equal and hash alike. toString prints a smaller subset of the fields.
 */
package com.branonor.tais.persistence.model.service.networking;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.io.Serializable;
import java.util.Objects;

/**
 * Jackson writes properties in this order; all twenty-two fields are listed, so adding a field
 * means adding its name here to control its place.
 */
@JsonPropertyOrder({"id","portIndex", "port", "vhost", "path",
        "backendWeight", "redirectHttpToHttps", "frontendHead", "backendHead", "frontendBackendGlue", "backendServerOptions",
        "sticky", "backendHttpHealthcheck", "mode", "frontendAclPath", "frontEndHTTPSProxyPass", "external", "schema",
        "backendHttpOptions", "backEndServerTCPHealthCheckOptions", "vaultCertificatesPath", "enable"})
public class NetworkingExposeServiceModel implements Serializable {

    // Package-private and unannotated, so Jackson's default visibility binds them through the
    // public accessors below, while same-package code can still reach them directly.
    String id;
    // Wrapper types, like the Boolean fields, let an absent JSON value stay null instead of
    // becoming 0 or false.
    Integer portIndex;
    Integer port;
    String vhost;
    String path;
    Integer backendWeight;
    Boolean redirectHttpToHttps;
    String frontendHead;
    String backendHead;
    String frontendBackendGlue;
    String backendServerOptions;
    Boolean sticky;
    String backendHttpHealthcheck;
    String mode;
    String frontendAclPath;
    String frontEndHTTPSProxyPass;
    Boolean external;
    String schema;
    String backendHttpOptions;
    String backEndServerTCPHealthCheckOptions;
    String vaultCertificatesPath;
    // Held as text rather than a Boolean, so it is compared, hashed and written as a string.
    String enable;


    //id y vaultCertificatesPath no participan en la comparación
    @Override
    public boolean equals(Object o){
        // Identity short-cut before the field-by-field comparison.
        if(this == o) return true;
        // getClass instead of instanceof means a subclass instance never equals an instance of
        // this class, which keeps equals symmetric.
        if(o==null || getClass() != o.getClass()) return false;
        NetworkingExposeServiceModel that = (NetworkingExposeServiceModel) o;
        // Objects.equals treats two nulls as equal, so unset fields match; two entries with only
        // port 80 set and different ids are equal.
        return Objects.equals(portIndex, that.portIndex) &&
                Objects.equals(port, that.port) &&
                Objects.equals(vhost, that.vhost) &&
                Objects.equals(path, that.path) &&
                Objects.equals(backendWeight, that.backendWeight) &&
                Objects.equals(redirectHttpToHttps, that.redirectHttpToHttps) &&
                Objects.equals(frontendHead, that.frontendHead) &&
                Objects.equals(backendHead, that.backendHead) &&
                Objects.equals(frontendBackendGlue, that.frontendBackendGlue) &&
                Objects.equals(backendServerOptions, that.backendServerOptions) &&
                Objects.equals(sticky, that.sticky) &&
                Objects.equals(backendHttpHealthcheck, that.backendHttpHealthcheck) &&
                Objects.equals(mode, that.mode) &&
                Objects.equals(frontendAclPath, that.frontendAclPath) &&
                Objects.equals(frontEndHTTPSProxyPass, that.frontEndHTTPSProxyPass) &&
                Objects.equals(external, that.external) &&
                Objects.equals(enable, that.enable) &&
                Objects.equals(backendHttpOptions, that.backendHttpOptions) &&
                Objects.equals(backEndServerTCPHealthCheckOptions, that.backEndServerTCPHealthCheckOptions) &&
                Objects.equals(schema, that.schema);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal objects get equal hash codes as
        // HashMap and HashSet require.
        return Objects.hash(portIndex,
                port, vhost, path, backendWeight, redirectHttpToHttps,
                frontendHead, backendHead, frontendBackendGlue,backendServerOptions, sticky,backendHttpHealthcheck,
                mode, frontendAclPath, frontEndHTTPSProxyPass, external, schema, backendHttpOptions,
                backEndServerTCPHealthCheckOptions,
                enable);
    }

    @Override
    public String toString() {

        // Leaves out id, vaultCertificatesPath, backEndServerTCPHealthCheckOptions and enable, and
        // prints backendWeight under the label weight.
        return "NetworkingExposeServiceModel{" +
                "portIndex=" + portIndex +
                ", port=" + port +
                ", vhost='" + vhost + '\'' +
                ", path='" + path + '\'' +
                ", weight='" + backendWeight + '\'' +
                ", redirectHttpToHttps=" + redirectHttpToHttps +
                ", frontendHead='" + frontendHead + '\'' +
                ", backendHead='" + backendHead + '\'' +
                ", frontendBackendGlue='" + frontendBackendGlue + '\'' +
                ", backendServerOptions='" + backendServerOptions + '\'' +
                ", sticky=" + sticky +
                ", backendHttpHealthcheck='" + backendHttpHealthcheck + '\'' +
                ", mode='" + mode + '\'' +
                ", frontendAclPath='" + frontendAclPath + '\'' +
                ", frontEndHTTPSProxyPass='" + frontEndHTTPSProxyPass + '\'' +
                ", external=" + external +
                ", schema='" + schema + '\'' +
                ", backendHttpOptions='" + backendHttpOptions + '\'' +
                ", external=" + external +
                '}';
    }

    // Jackson discovers the written properties through these getters, so renaming one renames its
    // JSON property and must be matched in the order list.
    public String getId() {
        return id;
    }

    public Integer getPortIndex() {
        return portIndex;
    }

    public Integer getPort() {
        return port;
    }

    public String getVhost() {
        return vhost;
    }

    public String getPath() {
        return path;
    }

    public Integer getBackendWeight() {
        return backendWeight;
    }

    public Boolean getRedirectHttpToHttps() {
        return redirectHttpToHttps;
    }

    public String getFrontendHead() {
        return frontendHead;
    }

    public String getBackendHead() {
        return backendHead;
    }

    public String getFrontendBackendGlue() {
        return frontendBackendGlue;
    }

    public String getBackendServerOptions() {
        return backendServerOptions;
    }

    public Boolean getSticky() {
        return sticky;
    }

    public String getBackendHttpHealthcheck() {
        return backendHttpHealthcheck;
    }

    public String getMode() {
        return mode;
    }

    public String getFrontendAclPath() {
        return frontendAclPath;
    }

    public String getFrontEndHTTPSProxyPass() {
        return frontEndHTTPSProxyPass;
    }

    public Boolean getExternal() {
        return external;
    }

    public String getSchema() {
        return schema;
    }

    public String getBackendHttpOptions() {
        return backendHttpOptions;
    }

    public String getBackEndServerTCPHealthCheckOptions() {
        return backEndServerTCPHealthCheckOptions;
    }

    public String getVaultCertificatesPath() {
        return vaultCertificatesPath;
    }

    public String getEnable() {
        return enable;
    }

    // Jackson fills the fields through these setters when reading, matching each JSON property to
    // the name after set.
    public void setId(String id) {
        this.id = id;
    }

    public void setPortIndex(Integer portIndex) {
        this.portIndex = portIndex;
    }

    public void setPort(Integer port) {
        this.port = port;
    }

    public void setVhost(String vhost) {
        this.vhost = vhost;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setBackendWeight(Integer backendWeight) {
        this.backendWeight = backendWeight;
    }

    public void setRedirectHttpToHttps(Boolean redirectHttpToHttps) {
        this.redirectHttpToHttps = redirectHttpToHttps;
    }

    public void setFrontendHead(String frontendHead) {
        this.frontendHead = frontendHead;
    }

    public void setBackendHead(String backendHead) {
        this.backendHead = backendHead;
    }

    public void setFrontendBackendGlue(String frontendBackendGlue) {
        this.frontendBackendGlue = frontendBackendGlue;
    }

    public void setBackendServerOptions(String backendServerOptions) {
        this.backendServerOptions = backendServerOptions;
    }

    public void setSticky(Boolean sticky) {
        this.sticky = sticky;
    }

    public void setBackendHttpHealthcheck(String backendHttpHealthcheck) {
        this.backendHttpHealthcheck = backendHttpHealthcheck;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setFrontendAclPath(String frontendAclPath) {
        this.frontendAclPath = frontendAclPath;
    }

    public void setFrontEndHTTPSProxyPass(String frontEndHTTPSProxyPass) {
        this.frontEndHTTPSProxyPass = frontEndHTTPSProxyPass;
    }

    public void setExternal(Boolean external) {
        this.external = external;
    }

    public void setSchema(String schema) {
        this.schema = schema;
    }

    public void setBackendHttpOptions(String backendHttpOptions) {
        this.backendHttpOptions = backendHttpOptions;
    }

    public void setBackEndServerTCPHealthCheckOptions(String backEndServerTCPHealthCheckOptions) {
        this.backEndServerTCPHealthCheckOptions = backEndServerTCPHealthCheckOptions;
    }

    // This field is outside equals and hashCode, so changing it on an element already in a HashSet
    // leaves its bucket valid.
    public void setVaultCertificatesPath(String vaultCertificatesPath) {
        this.vaultCertificatesPath = vaultCertificatesPath;
    }

    // Unlike vaultCertificatesPath, enable takes part in equals and hashCode, so changing it on a
    // stored set element or map key changes its hash.
    public void setEnable(String enable) {
        this.enable = enable;
    }

}

/*
 * Feign request interceptor that adds the cached SSO admin token as a cookie to every Marathon
 * client request. clearToken drops that token, so the next request triggers a fresh login through
 * SingleSignOnTokenResolver.
 */
package com.branonor.tais.senses.config.oauth.cookie;

import com.branonor.tais.senses.config.oauth.SingleSignOnTokenResolver;

import feign.RequestInterceptor;
import feign.RequestTemplate;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 
 * Simple Interceptor that set the obtained token to each rest calls.
 * 
 *
 */
@Component
public class EosAuthentication implements RequestInterceptor {
   
    private String token;
    @Autowired
    private SingleSignOnTokenResolver tokenResolver;
   
    public void clearToken(){
        this.token = null;
        tokenResolver.clearAdminToken();
    }
    
    @Override
    public void apply(RequestTemplate template) {
        // If the resolver has no token, Optional.get throws NoSuchElementException and the request
        // fails before it is sent.
        token = tokenResolver.getAdminToken().get();
        template.header("Cookie", new String[] {MarathonSenseConfiguration.DCOS_ACS_AUTH_COOKIE + token});
    }

}

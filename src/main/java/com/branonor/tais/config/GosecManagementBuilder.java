/*
 * Builds a new management authenticator on each call from the configured single sign-on URL and
 * the single sign-on user and password read from the vault sense at that time.
 */
package com.branonor.tais.config;

import com.branonor.tais.senses.service.VaultSense;
import com.branonor.tais.service.GosecManagementAuthenticator;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class GosecManagementBuilder {

	@Value("${spring.sso.url}")
	private String ssoUrl;

	@Autowired
	private VaultSense vaultSense;

	public GosecManagementAuthenticator managementAuthenticator() {
		return new GosecManagementAuthenticator(ssoUrl, vaultSense.getSingleSignOnUser(),vaultSense.getSingleSignOnPassword());
	}
}

package com.branonor.tais.senses.utils;

import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

public class VaultUtils{
	
	private static final Logger logger = LoggerFactory.getLogger(VaultUtils.class);
	
	
	public static String sanitizeSecretIdentity(String secretIdentity, boolean withPath){
		String output = "";
		
		if(StringUtils.hasText(secretIdentity) && secretIdentity.contains("/")) {
			if(withPath){
				// Reverse the path levels, joined with "."
				StringTokenizer tk = new StringTokenizer(secretIdentity, "/");
				
				while (tk.hasMoreTokens()){
					// Prepending each level reverses the order. StringTokenizer skips empty
					// tokens, so a leading or doubled slash adds no level. For example, "/a/b/c"
					// builds "c.b.a." here.
					output = tk.nextToken().concat(".").concat(output);
				}
				// Every token leaves a trailing dot, so "c.b.a." becomes "c.b.a". With no tokens
				// (input "/"), output stays empty.
				if(output.endsWith(".")){
					output=output.substring( 0, output.length() - 1 );
				}
			} else {
				// Keep only the last path level
				String[] path = secretIdentity.split("/");
				output = path[path.length - 1];
			}
		} else {
			output = secretIdentity;
		}
		logger.info("Sanitize secret identity from {} -> {}", secretIdentity, output);
		return output;
	}

	
	public static String sanitizeSecretIdentity(String secretIdentity){
		return sanitizeSecretIdentity(secretIdentity, false);
	}
	
	public static String buildKeytabPrincipal(String realm, String serviceInstance){
		String keytabName =  "";
		if (realm != null && ! realm.isEmpty()){
			keytabName = realm.concat("-");
			// Every "realm-" is removed before the prefix is added, so it never doubles. With
			// realm "EU", both "EU-svc" and "svc" give "EU-svc". serviceInstance must not be null.
			keytabName += serviceInstance.replace(realm.concat("-"), "");
		} else {
			keytabName = serviceInstance;
		}
		
		return keytabName;
	}
	
	/**
	 * if secretIdentity (in path form) contains "/" then replace the "/" to "." and reverse the order of the levels to the format secret_name.child_level.parent_level
	 *
	 * E.g.
	 * secretIdentity = myCertificate
	 * output = myCertificate
	 *
	 * secretIdentity = /level1/level2/secretName
	 * output = secretName.level2.level1
	 *
	 *
	 * @param secretIdentity Can contain path to secret (/level1/level2/secretName..)
	 * @return the sanitized identity, or an empty string if secretIdentity has no text
	 */
	public static String sanitizeSecretIdentityWithPath(String secretIdentity){
		if (StringUtils.hasText(secretIdentity)) {
			if (secretIdentity.contains("/")) {
				// Remove the first slash
				if (secretIdentity.startsWith("/")) {
					secretIdentity = secretIdentity.substring(1);
				}
				// Unlike the tokenizer, split keeps inner empty levels, so "a//b" gives "b..a".
				String[] pathId = secretIdentity.split("/");

				StringBuffer sb = new StringBuffer();
				// Invert order
				for (int i = pathId.length - 1; i > 0; i--) {
					sb.append(pathId[i]).append(".");
				}
				sb.append(pathId[0]);

				return sb.toString();
			} else {
				return secretIdentity;
			}
		}  else {
			return "";
		}
	}
	
	public static String buildKeytabPrincipal(String realm, String serviceInstance, String hostname){
		return buildKeytabPrincipal(realm, serviceInstance).concat("-").concat(hostname);
		
	}
	

}

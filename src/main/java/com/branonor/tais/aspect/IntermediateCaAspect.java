/*
 * Wraps each call to the vault certificate service's intermediate CA creation so that the
 * resulting SecretInfo is also passed to the deploy service before it reaches the caller. The
 * advice runs the original method first, checks the type of its result, then hands that result to
 * the deploy service and returns it unchanged.
 */
package com.branonor.tais.aspect;

import com.branonor.tais.persistence.model.secret.SecretInfo;
import com.branonor.tais.service.DeployService;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
@Aspect
public class IntermediateCaAspect {

	private static final Logger log = LoggerFactory.getLogger(IntermediateCaAspect.class);

	private DeployService deployService;

	@Autowired(required = false)
	public void setDeployService(DeployService deployService) {
		this.deployService = deployService;
	}

	@Around("execution(* com.branonor.tais.senses.service.VaultCertificateService.createCaIntermediateCertificate(..)) ")
	public SecretInfo createSecretInfoOfIntermediateCa(ProceedingJoinPoint joinPoint) throws Throwable {
		try {
			Object secret = joinPoint.proceed();
			// A result of any other type, including null, fails the call and is never passed to
			// the deploy service.
			if (!(secret instanceof SecretInfo)) {
				throw new RuntimeException("SecretInfo class expected");
			}

			SecretInfo secretInfo = (SecretInfo) secret;

			deployService.createSecretInfoOfCa(secretInfo);

			return secretInfo;
		} catch (Exception e) {
			throw e;
		}
	}
}

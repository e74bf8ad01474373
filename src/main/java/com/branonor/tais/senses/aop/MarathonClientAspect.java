/*
 * Retries a Marathon client call once when it fails with HTTP 401, after dropping the cached SSO
 * token so the request interceptor logs in again. Other failures pass through, and the aspect is
 * active only when basic authentication is off.
 */
package com.branonor.tais.senses.aop;

import com.branonor.tais.senses.config.oauth.cookie.EosAuthentication;

import mesosphere.marathon.client.MarathonException;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

/**
 *
 * Aspect that retries a Marathon client call once after clearing the token when it fails with a 401.
 *
 *
 */
@Aspect
@Component
@ConditionalOnExpression("${spring.marathon.security.auth.basic}==false")
public class MarathonClientAspect {

    @Autowired
    private ApplicationContext ctx;

    @Around("execution(* mesosphere.marathon.client..*(..))")
    public Object audit(ProceedingJoinPoint pjp) throws Throwable {
        try{
            return pjp.proceed();
        } catch(MarathonException e){
            // The retry runs outside the try, so a second failure, even another 401, reaches the
            // caller.
            if(e.getStatus() == 401) {
                ctx.getBean(EosAuthentication.class).clearToken();
                return pjp.proceed();
            } else throw e;
        }
    }
}

/*
 * Empty deprecated class with no fields or behaviour.
 */
package com.branonor.tais.persistence.model;

@Deprecated
public class ServiceInstance {
}

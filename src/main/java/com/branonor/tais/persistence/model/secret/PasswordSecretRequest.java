package com.branonor.tais.persistence.model.secret;

/**
 * Responsible to define the information required to create a user and password secret.
 */
public class PasswordSecretRequest extends SecretRequest {

    /**
     * Constructor.
     *
     * @param path the path.
     * @param secretName the secret name.
     * @param user the user.
     * @param password the password.
     */
    public PasswordSecretRequest(final String path, final String secretName, final String user,
                                 final String password) {
        super(path, secretName);
        // A null user or password is not put, so that key is absent and the getter returns null.
        // The keys "user" and "pass" must match the accessors below.
        if (user != null) {
            getData().put("user", user);
        }
        if (password != null) {
            getData().put("pass", password);
        }
    }

    public PasswordSecretRequest() {
        // Empty Constructor
    }

    public String getUser() {
        return (String) getData().get("user");
    }

    public void setUser(String user) {
        getData().put("user", user);
    }

    public String getPassword() {
        return (String) getData().get("pass");
    }

    public void setPassword(String password) {
        getData().put("pass", password);
    }
}

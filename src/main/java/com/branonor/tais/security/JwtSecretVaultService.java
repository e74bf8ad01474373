package com.branonor.tais.security;

import java.util.Objects;
import java.util.Optional;

import lombok.NonNull;
import lombok.RequiredArgsConstructor;

import org.springframework.vault.core.VaultTemplate;
import org.springframework.vault.support.VaultResponseSupport;

/**
 * JWT secret vault service.
 */
@RequiredArgsConstructor
public class JwtSecretVaultService {

    /**
     * Spring vault template to interact with the vault.
     */
    @NonNull
    private VaultTemplate vaultTemplate;
    /**
     * Vault path.
     */
    @NonNull
    private String jwtSecretPath;

    /**
     * Returns the JWT secret from the vault.
     * @return the JWT secret from the vault.
     */
    public Optional<String> getJwtSecret() {
        return Optional.ofNullable(vaultTemplate.read(jwtSecretPath))
                .map(VaultResponseSupport::getData)
                .filter(Objects::nonNull)
                .map(m -> m.get("pass"))
                .map(v -> Objects.toString(v, null))
                .filter(Objects::nonNull);
    }

}

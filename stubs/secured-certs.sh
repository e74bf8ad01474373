#!/usr/bin/env bash
# Makes the certificates of the secured run (profile "secured", see README) from the Vault
# stand-in's PKI (mount "pki", role "tais"); the stand-ins must be running (stubs/start.sh).
# Writes into DIR (default /tmp/tais-secured):
#   server.p12      key store of the HTTPS connector: CN localhost, SANs localhost and 127.0.0.1
#   truststore.p12  trust store of the connector: the stand-in root CA
#   ca.pem          the same CA, for curl --cacert
#   <cn>.pem, <cn>-key.pem  a client certificate and key for each CN given (default: tais-client tais-admin intruder)
# Store password: STORE_PASSWORD (default changeit). The stand-in makes a new root CA each time it
# starts, so run this again after restarting the stand-ins.
# Usage: stubs/secured-certs.sh [DIR] [CLIENT_CN...]
set -euo pipefail

dir="${1:-/tmp/tais-secured}"
shift || true
clients=("$@")
[ ${#clients[@]} -gt 0 ] || clients=(tais-client tais-admin intruder)
vault="${VAULT_ADDR:-http://127.0.0.1:8200}"
token="${VAULT_TOKEN:-tais-dev-token}"
pass="${STORE_PASSWORD:-changeit}"

mkdir -p "$dir"
cd "$dir"

# issue CN [ALT_NAMES] [IP_SANS]: writes CN.json (Vault's answer), CN.pem and CN-key.pem
issue() {
  jq -n --arg cn "$1" --arg alt "${2:-}" --arg ip "${3:-}" '{common_name: $cn, alt_names: $alt, ip_sans: $ip}' \
    | curl -sf -H "X-Vault-Token: $token" -X POST --data @- "$vault/v1/pki/issue/tais" > "$1.json"
  jq -r .data.certificate "$1.json" > "$1.pem"
  jq -r .data.private_key "$1.json" > "$1-key.pem"
  jq -r .data.issuing_ca "$1.json" > ca.pem
  rm "$1.json"
}

issue localhost localhost 127.0.0.1
openssl pkcs12 -export -name tais -in localhost.pem -inkey localhost-key.pem -certfile ca.pem \
  -out server.p12 -passout "pass:$pass"
rm -f localhost.pem localhost-key.pem

rm -f truststore.p12
keytool -importcert -noprompt -alias tais-stand-in-ca -file ca.pem \
  -keystore truststore.p12 -storetype PKCS12 -storepass "$pass" >/dev/null

for cn in "${clients[@]}"; do
  issue "$cn"
done
echo "secured-certs.sh: server.p12, truststore.p12, ca.pem and client certificates (${clients[*]}) in $dir"

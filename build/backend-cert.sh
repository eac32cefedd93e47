#!/usr/bin/env bash
# Makes the backend stand-in's TLS key (target/backend.p12) and the trust store that holds its
# certificate (target/backend-trust.p12), which the test JVM trusts through javax.net.ssl.trustStore.
set -euo pipefail
cd "$(dirname "$0")/../target"
[ -f backend-trust.p12 ] && exit 0
rm -f backend.p12 backend.crt
keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=127.0.0.1 \
  -ext SAN=ip:127.0.0.1,dns:api.example,dns:localhost -storetype PKCS12 -keystore backend.p12 \
  -storepass changeit -keypass changeit
keytool -exportcert -alias backend -keystore backend.p12 -storepass changeit -file backend.crt
keytool -importcert -noprompt -alias backend -file backend.crt -storetype PKCS12 \
  -keystore backend-trust.p12 -storepass changeit

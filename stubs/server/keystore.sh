#!/usr/bin/env bash
# Makes the stand-in server's self-signed certificate (target/stubs-keystore.p12, its name list taken
# from stubs/server/hosts) and a trust store holding only that certificate (target/stubs-truststore.p12),
# which the tests' JVM trusts through -Djavax.net.ssl.trustStore (pom.xml, surefire argLine).
set -euo pipefail
cd "$(dirname "$0")/../.."
T=target; PASS=standin; HOSTS=stubs/server/hosts
KEYTOOL=keytool; [ -n "${JAVA_HOME:-}" ] && [ -x "$JAVA_HOME/bin/keytool" ] && KEYTOOL="$JAVA_HOME/bin/keytool"
mkdir -p $T
if [ -f $T/stubs-keystore.p12 ] && [ -f $T/stubs-truststore.p12 ] && [ $T/stubs-keystore.p12 -nt $HOSTS ]; then exit 0; fi
rm -f $T/stubs-keystore.p12 $T/stubs-truststore.p12 $T/stubs-cert.pem
san=$(grep -v '^#' $HOSTS | awk '{for (i = 2; i <= NF; i++) print "dns:" $i}' | sort -u | paste -sd,)
"$KEYTOOL" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=service stand-in" \
  -ext "SAN=$san,ip:127.0.0.1" -keystore $T/stubs-keystore.p12 -storetype PKCS12 -storepass $PASS -keypass $PASS
"$KEYTOOL" -exportcert -rfc -alias standin -keystore $T/stubs-keystore.p12 -storepass $PASS -file $T/stubs-cert.pem
"$KEYTOOL" -importcert -noprompt -alias standin -file $T/stubs-cert.pem -keystore $T/stubs-truststore.p12 \
  -storetype PKCS12 -storepass $PASS

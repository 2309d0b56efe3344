#!/usr/bin/env bash
# Starts the stand-ins of the servers that the jobs talk to (see README), then the war
# (mvn jetty:run-war) with its settings pointed at them. Ctrl-C stops everything.
# Usage: bash stubs/start.sh [people.ldif] [-Dname=value ...]   (a -D setting overrides, e.g. a cron)
set -euo pipefail
cd "$(dirname "$0")/.."
ldif=() settings=()
for arg in "$@"; do
	case "$arg" in -D*) settings+=("$arg") ;; *) ldif=("$(realpath "$arg")") ;; esac
done
run=$PWD/target/run
mvn -q -B -DskipTests package
mkdir -p "$run"
mvn -q -B dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$run/classpath"
classpath="target/test-classes:target/classes:$(cat "$run/classpath")"
pids=()
trap 'kill "${pids[@]}" 2>/dev/null' EXIT

# memcached from Debian, Azurite from npm
if ! command -v memcached >/dev/null; then
	apt-get update -qq && apt-get install -y -qq memcached >/dev/null
fi
pgrep -x memcached >/dev/null || { memcached -u nobody -l 127.0.0.1 -p 11211 & pids+=($!); }
[ -x "$run/azurite/node_modules/.bin/azurite-blob" ] || npm install --prefix "$run/azurite" --no-audit --no-fund azurite@3.35.0 >/dev/null
if ! (exec 3<>/dev/tcp/127.0.0.1/10000) 2>/dev/null; then
	"$run/azurite/node_modules/.bin/azurite-blob" --silent --location "$run/azurite-data" --blobHost 127.0.0.1 --blobPort 10000 &
	pids+=($!)
fi

# MongoDB, SMTP (prints each mail), LDAP, the maker's API, Office 365's token endpoint
java -cp "$classpath" stubs.StandIns "${ldif[@]}" &
pids+=($!)
for port in 27017 3025 3389 8443 8444 10000; do
	for _ in $(seq 60); do (exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break; sleep 1; done
done

# the release that ServerUpgradeTimer downloads: this war, in container 150402
setting() { grep "^$1=" src/main/resources/paracloud.properties | cut -d= -f2-; }
java -cp "$classpath" stubs.AzureUploader "DefaultEndpointsProtocol=https;AccountName=$(setting azure.storage.account.name);AccountKey=$(setting azure.storage.account.key)" target/paracloudjob.war
mkdir -p /var/lib/parablusys/bin /usr/share/serverupgrade 2>/dev/null && { [ -s /var/lib/parablusys/bin/devID.txt ] || echo "local-device" > /var/lib/parablusys/bin/devID.txt; } \
	|| echo "ServerUpgradeTimer needs /var/lib/parablusys/bin/devID.txt and /usr/share/serverupgrade/ (root)"

# trust the JDK's authorities and the maker API stand-in's certificate
rm -f "$run/truststore.p12"
keytool -importkeystore -noprompt -srckeystore "$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")/lib/security/cacerts" \
	-srcstorepass changeit -destkeystore "$run/truststore.p12" -deststoretype PKCS12 -deststorepass changeit >/dev/null 2>&1
keytool -importkeystore -noprompt -srckeystore target/standin-keys/truststore.p12 -srcstorepass changeit \
	-destkeystore "$run/truststore.p12" -deststorepass changeit >/dev/null 2>&1

MAVEN_OPTS="${MAVEN_OPTS:-} -Djavax.net.ssl.trustStore=$run/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit" \
mvn -B -DskipTests jetty:run-war -Dmongo.uri=mongodb://127.0.0.1:27017/paracloud -Dmail.smtp.port=3025 \
	-Dldap.url=ldap://127.0.0.1:3389 -Dzallavia.api.url=https://localhost:8443/api \
	-Doffice365.token.url=http://127.0.0.1:8444/token -Dreport.path="$run/reports" \
	-Dzallavia.folder.base.path="$run/clouds" -Dparacloud.download.path="$run/download/" \
	-Dclient.download.path="$run/clients/" "${settings[@]}"

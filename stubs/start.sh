#!/bin/bash
# Starts the local stand-in server (stubs/server/StubServer.java) in the background. It first makes,
# in target/stubs/: a fresh certificate for every host name the app calls (server.p12, never
# committed), a trust store holding it (trust.p12, password "stubpass"; cert.pem for curl), and a
# hosts file that points those names at 127.0.0.1 (IRC at 127.0.0.2). The JVM reads the last two
# through -Djdk.net.hosts.file and -Djavax.net.ssl.trustStore (see pom.xml, surefire argLine).
# Writes the server's pid to target/stubs/server.pid and its log to target/stubs/server.log.
# Binds ports 80 and 443, so it needs root (as CI and the sessions have).
set -euo pipefail
cd "$(dirname "$0")/.."
D=target/stubs
PW=stubpass
HOSTS="api.twitch.tv id.twitch.tv tmi.twitch.tv badges.twitch.tv usher.ttvnw.net api.betterttv.net api.frankerfacez.com
static-cdn.jtvnw.net cdn.betterttv.net cdn.frankerfacez.com clips-media-assets2.twitch.tv"
IRC_HOST=irc.chat.twitch.tv

if [ -f $D/server.pid ] && kill -0 "$(cat $D/server.pid)" 2>/dev/null; then
  echo "stub server already running (pid $(cat $D/server.pid))"; exit 0
fi
mkdir -p $D
rm -f $D/server.p12 $D/trust.p12 $D/cert.pem
SAN=$(for h in $HOSTS $IRC_HOST; do printf 'dns:%s,' "$h"; done)
keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 30 -dname "CN=stub server" \
  -ext "SAN=${SAN%,}" -keystore $D/server.p12 -storetype PKCS12 -storepass $PW -keypass $PW 2>/dev/null
keytool -exportcert -rfc -alias stub -keystore $D/server.p12 -storepass $PW -file $D/cert.pem 2>/dev/null
keytool -importcert -noprompt -alias stub -file $D/cert.pem -keystore $D/trust.p12 -storetype PKCS12 -storepass $PW 2>/dev/null
NET=${STUB_NET:-127.0.0}
{ for h in $HOSTS; do echo "$NET.1 $h"; done; echo "$NET.2 $IRC_HOST"; } > $D/hosts

nohup java stubs/server/StubServer.java stubs/server/data.txt $D/server.p12 $PW > $D/server.log 2>&1 &
echo $! > $D/server.pid
for i in $(seq 1 60); do
  grep -q "ready:" $D/server.log 2>/dev/null && { echo "stub server started (pid $(cat $D/server.pid))"; exit 0; }
  kill -0 "$(cat $D/server.pid)" 2>/dev/null || break
  sleep 0.5
done
echo "stub server did not start; see $D/server.log" >&2
cat $D/server.log >&2
exit 1

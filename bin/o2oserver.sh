#!/usr/bin/env bash
# Builds the classpath (target/classes plus the dependencies) and starts O2OServer on a server
# home: the folder given as first argument, else home/. The home's classes/ and lib/*.jar, when
# present, hold an application's own classes. Ctrl+C unloads the server.
set -e
cd "$(dirname "$0")/.."
home=$(cd "${1:-home}" && pwd)
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
exec java $JAVA_OPTS -Do2o.home="$home" \
    -cp "target/classes:$home/classes:$home/lib/*:$(cat target/classpath.txt)" \
    com.h3c.oasis.o2oserver.bootstrap.O2OServer

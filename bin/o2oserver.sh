#!/usr/bin/env bash
# Builds the classpath (target/classes plus the dependencies) and starts O2OServer on a server
# home: the folder given as first argument, else home/. An application's own classes come from
# the home's classes/ and lib/*.jar, or from a source folder given as second argument, which is
# compiled into target/app-classes. Ctrl+C unloads the server.
set -e
cd "$(dirname "$0")/.."
home=$(cd "${1:-home}" && pwd)
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
cp="target/classes:$home/classes:$home/lib/*:$(cat target/classpath.txt)"
if [ -n "$2" ]; then
    rm -rf target/app-classes
    javac -encoding UTF-8 -nowarn -d target/app-classes -cp "$cp" $(find "$2" -name '*.java')
    cp="target/app-classes:$cp"
fi
exec java $JAVA_OPTS -Do2o.home="$home" -cp "$cp" com.h3c.oasis.o2oserver.bootstrap.O2OServer

#!/bin/sh
# Builds the project (Maven, incremental) and starts the host's front controller, standin.host.Host:
#   ./run.sh KIND CLASS [key=value ...]   KIND: action controlpoint model transformer download upload
#   ./run.sh sql FILE                     runs an SQL script on the database
# JAVA_OPTS may hold system properties, e.g. -Dcalc.db.url=jdbc:calcora:file:./otherdb
set -e
dir=$(cd "$(dirname "$0")" && pwd)
build=$(mvn -B -q -f "$dir/pom.xml" compile dependency:build-classpath -Dmdep.outputFile="$dir/target/classpath.txt" 2>&1) \
  || { echo "$build" >&2; exit 1; }
exec java -Dcalc.web.root="$dir/src/main/webapp" -Djboss.server.temp.dir="${TMPDIR:-/tmp}" $JAVA_OPTS -cp "$dir/target/classes:$(cat "$dir/target/classpath.txt")" standin.host.Host "$@"

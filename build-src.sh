#!/bin/bash
# Runs in generate-sources. $1 = project basedir.
# The build compiles src/main/java less the first-commit files that do not compile yet: left-out.txt names them,
# one path under src/main/java per line ('#' starts a comment). The list only shrinks.
set -euo pipefail
cd "$1"
rm -rf target/src-main target/classes   # no stale classes of files that left the build
mkdir -p target
cp -a src/main/java target/src-main
sed -e 's/#.*//' -e 's/[[:space:]]*$//' left-out.txt | while read -r f; do
  [ -z "$f" ] && continue
  rm -f "target/src-main/$f"
done

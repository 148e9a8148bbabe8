#!/usr/bin/env bash
# Builds the project and runs its tests on a clean checkout: bash build.sh [more mvn arguments].
# First installs what a new machine lacks: Debian's aapt and framework-res, and the classes of the
# Android AARs (React Native 0.59.10 from npm's tarball, its R made from R.txt, and the AARs that
# Maven serves) under the group prefix "aar." in the local Maven repository.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res >/dev/null
fi
repo=$(mvn -q -B help:evaluate -Dexpression=settings.localRepository -DforceStdout)
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
install_jar() { # groupId artifactId version file
    mvn -q -B install:install-file -Dfile="$4" -DgroupId="$1" -DartifactId="$2" -Dversion="$3" -Dpackaging=jar
}
aar() { # groupId:artifactId:version
    IFS=: read -r g a v <<<"$1"
    [ -f "$repo/aar/${g//.//}/$a/$v/$a-$v.jar" ] && return
    mvn -q -B dependency:copy -Dartifact="$1:aar" -DoutputDirectory="$tmp"
    unzip -p "$tmp/$a-$v.aar" classes.jar >"$tmp/$a.jar"
    install_jar "aar.$g" "$a" "$v" "$tmp/$a.jar"
}
aar com.android.support:support-compat:28.0.0
aar com.facebook.fresco:fbcore:1.10.0
aar com.facebook.soloader:soloader:0.6.0
aar androidx.test:monitor:1.8.0
if [ ! -f "$repo/aar/com/facebook/react/react-native-r/0.59.10/react-native-r-0.59.10.jar" ]; then
    (cd "$tmp" && npm pack -q react-native@0.59.10 >/dev/null && tar xzf react-native-0.59.10.tgz \
        package/android/com/facebook/react/react-native/0.59.10/react-native-0.59.10.aar)
    unzip -q -d "$tmp/rn" "$tmp"/package/android/com/facebook/react/react-native/0.59.10/react-native-0.59.10.aar
    install_jar aar.com.facebook.react react-native 0.59.10 "$tmp/rn/classes.jar"
    # com.facebook.react.R, as an app build makes it: each R.txt line a static field of R.TYPE
    mkdir -p "$tmp/r/com/facebook/react"
    sort -s -k2,2 "$tmp/rn/R.txt" | awk 'BEGIN { print "package com.facebook.react;\npublic final class R {" }
        $2 != t { if (t != "") print "}"; t = $2; print "public static final class " t " {" }
        { v = ""; for (i = 4; i <= NF; i++) v = v " " $i; print "public static " $1 " " $3 " =" v ";" }
        END { print "}\n}" }' >"$tmp/r/com/facebook/react/R.java"
    javac -d "$tmp/r" "$tmp/r/com/facebook/react/R.java"
    (cd "$tmp/r" && jar cf ../r.jar com)
    install_jar aar.com.facebook.react react-native-r 0.59.10 "$tmp/r.jar"
fi
mvn -B test "$@"

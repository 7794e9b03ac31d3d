#!/usr/bin/env bash
# Unpacks the AAR dependencies into target/classes, compiles the resources with aapt into R and
# target/resources.ap_, and builds the JNI library that Operations loads into target/lib.
set -e
cd "$(dirname "$0")/../../.."
target=target
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aar" "$target/lib"
res_args=()
packages=()
for aar in "$target"/aar-deps/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
rm -rf "$target/classes/META-INF"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -F "$target/resources.ap_"
java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -shared -fPIC -I "$java_home/include" -I "$java_home/include/linux" \
    -o "$target/lib/libOperations.so" src/main/c/Operations.c

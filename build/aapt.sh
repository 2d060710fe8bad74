#!/bin/bash
# aar の展開と aapt による R・リソースの生成 (mvn の generate-sources で実行される)
# - target/aars/*.aar を展開し、classes.jar を target/classes へ
# - Debian の aapt で R.java と target/resources.ap_ を作る
# - Robolectric 用の test_config.properties を target/test-classes へ書く

set -euo pipefail
cd "$(dirname "$0")/.."
target=target
manifest=src/main/AndroidManifest.xml
rm -rf "$target/aar-exploded" "$target/generated-sources/r"
mkdir -p "$target/aar-exploded" "$target/generated-sources/r" "$target/classes"

res_args=()
packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar-exploded/$name"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    if [[ -f $dir/classes.jar ]]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes"
    fi
    if [[ -d $dir/res ]]; then
        res_args+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done

# テスト用の aar (Robolectric が使う androidx.test) はクラスだけ target/test-classes へ
mkdir -p "$target/test-classes"
for aar in "$target"/test-aars/*.aar; do
    unzip -q -o -j "$aar" classes.jar -d "$target/aar-exploded"
    unzip -q -o "$target/aar-exploded/classes.jar" -d "$target/test-classes"
    rm "$target/aar-exploded/classes.jar"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$manifest" -S src/main/res "${res_args[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" \
    -F "$target/resources.ap_"

config="$target/test-classes/com/android/tools"
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$PWD/$manifest
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.briberel.score.soccerscore
EOF

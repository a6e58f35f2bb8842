#!/usr/bin/env python3
"""Run by Maven in generate-sources, after the AARs and jars are copied into target/libs.

Unpacks each AAR into target/aar/NAME/, puts the classes of every jar and AAR into target/classes
(Maven's compile and test class paths), then has Debian's aapt build R and target/resources.ap_
(the resource package Robolectric loads) from src/main/res and the AARs' res.
"""
import glob
import os
import re
import subprocess
import zipfile

LIBS, AARS, CLASSES, R_DIR = "target/libs", "target/aar", "target/classes", "target/generated-sources/r"


def extract_classes(jar):
    with zipfile.ZipFile(jar) as z:
        for name in z.namelist():
            # Classes, and the .kotlin_module files that map Kotlin's top-level functions to them.
            if name.endswith((".class", ".kotlin_module")) and not name.endswith("module-info.class"):
                if "META-INF/versions" not in name:
                    z.extract(name, CLASSES)


def fix_values(res):
    # aapt v1 knows neither aapt2's <id name=".."/> shorthand nor API 31's android:lStar.
    for path in glob.glob(f"{res}/values*/*.xml"):
        text = open(path, encoding="utf-8").read()
        fixed = re.sub(r"<id name=", '<item type="id" name=', text)
        fixed = fixed.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
        if fixed != text:
            open(path, "w", encoding="utf-8").write(fixed)


def main():
    res_dirs, packages = ["src/main/res"], []
    for lib in sorted(os.listdir(LIBS)):
        path = os.path.join(LIBS, lib)
        if lib.endswith(".jar"):
            extract_classes(path)
            continue
        out = os.path.join(AARS, lib[:-4])
        with zipfile.ZipFile(path) as z:
            z.extractall(out)
        for jar in [f"{out}/classes.jar"] + glob.glob(f"{out}/libs/*.jar"):
            if os.path.exists(jar):
                extract_classes(jar)
        if os.path.isdir(f"{out}/res"):
            fix_values(f"{out}/res")
            res_dirs.append(f"{out}/res")
        r_txt = f"{out}/R.txt"
        if os.path.exists(r_txt) and os.path.getsize(r_txt) > 0:
            manifest = open(f"{out}/AndroidManifest.xml", encoding="utf-8").read()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
    os.makedirs(R_DIR, exist_ok=True)
    cmd = ["aapt", "package", "-f", "-m", "--auto-add-overlay", "-M", "src/main/AndroidManifest.xml",
           "-I", "/usr/share/android-framework-res/framework-res.apk", "-J", R_DIR, "-F", "target/resources.ap_",
           "--extra-packages", ":".join(packages)]
    for res in res_dirs:
        cmd += ["-S", res]
    subprocess.run(cmd, check=True)
    subprocess.run(["javac", "-nowarn", "-d", CLASSES] + glob.glob(f"{R_DIR}/**/*.java", recursive=True), check=True)


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Build step (Maven generate-sources): what Gradle's Android plugin would do for this app.

1. Installs Capacitor Android from npm (package.json) when node_modules lacks it.
2. Unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes go to
   target/classes (test-scope ones to target/test-classes), their res folders are made readable
   for Debian's aapt (framework-res.apk is API 29).
3. Runs aapt over the app's res, Capacitor's res and each AAR's res, writing the R classes of
   every package and target/resources.ap_ (manifest, resources and merged assets).
4. Fails when aapt's R disagrees with the committed com/briridor/miniphone/R.java (its numbers
   are pinned by res/values/public.xml), then drops aapt's copy so the committed one compiles.
5. Writes com/android/tools/test_config.properties for Robolectric's binary resource mode.
"""
import os
import re
import shutil
import subprocess
import sys
import zipfile

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, "target")
CAP = os.path.join(ROOT, "node_modules", "@capacitor", "android", "capacitor")
FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
APP_PACKAGE = "com.briridor.miniphone"


def run(cmd, **kw):
    if subprocess.run(cmd, **kw).returncode != 0:
        sys.exit("failed: " + " ".join(cmd[:2]))


def ensure_capacitor():
    if not os.path.isdir(CAP):
        run(["npm", "ci", "--no-audit", "--no-fund"], cwd=ROOT)


def unpack_aars():
    """Returns [(name, package, res dir or None)] of every AAR, compile scope first."""
    out = []
    for scope in ("compile", "provided", "runtime", "test"):
        folder = os.path.join(TARGET, "aars", scope)
        if not os.path.isdir(folder):
            continue
        classes = os.path.join(TARGET, "test-classes" if scope == "test" else "classes")
        for aar in sorted(os.listdir(folder)):
            name = aar[:-4]
            dest = os.path.join(TARGET, "aar", name)
            stamp = os.path.join(dest, ".unpacked")
            if not os.path.exists(stamp):
                shutil.rmtree(dest, ignore_errors=True)
                with zipfile.ZipFile(os.path.join(folder, aar)) as z:
                    z.extractall(dest)
                jars = [os.path.join(dest, "classes.jar")]
                libs = os.path.join(dest, "libs")
                if os.path.isdir(libs):
                    jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith(".jar")]
                for jar in jars:
                    if os.path.exists(jar):
                        with zipfile.ZipFile(jar) as z:
                            z.extractall(classes, [n for n in z.namelist() if not n.startswith("META-INF/")])
                fix_res(os.path.join(dest, "res"))
                open(stamp, "w").close()
            manifest = open(os.path.join(dest, "AndroidManifest.xml"), encoding="utf-8").read()
            package = re.search(r'package="([^"]+)"', manifest).group(1)
            res = os.path.join(dest, "res")
            has_res = scope != "test" and os.path.isdir(res) and os.listdir(res)
            out.append((name, package, res if has_res else None))
    return out


def fix_res(res):
    """aapt2's AAR output in a form that aapt (v1) with API 29's framework reads."""
    if not os.path.isdir(res):
        return
    for folder in os.listdir(res):
        m = re.search(r"-v(\d+)$", folder)
        if m and int(m.group(1)) >= 30:
            shutil.rmtree(os.path.join(res, folder))
    for dirpath, _, files in os.walk(res):
        for f in files:
            if not f.endswith(".xml"):
                continue
            path = os.path.join(dirpath, f)
            text = open(path, encoding="utf-8").read()
            fixed = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
            # android:lStar (API 31) is unknown to API 29: a local attribute keeps the styleable field.
            fixed = fixed.replace('<attr name="android:lStar"/>', '<attr name="android_lStar" format="float"/>')
            fixed = re.sub(r'\s+android:lStar="[^"]*"', "", fixed)
            if fixed != text:
                open(path, "w", encoding="utf-8").write(fixed)


def merged_assets():
    assets = os.path.join(TARGET, "assets")
    shutil.rmtree(assets, ignore_errors=True)
    shutil.copytree(os.path.join(ROOT, "src", "main", "assets"), assets)
    shutil.copy(os.path.join(CAP, "src", "main", "assets", "native-bridge.js"), assets)
    return assets


def fields(java):
    """{(class, field): value} of an R.java."""
    found, cls = {}, None
    for line in java.splitlines():
        m = re.search(r"class (\w+) \{", line)
        if m:
            cls = m.group(1)
        m = re.search(r"int (\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+);", line)
        if m:
            found[(cls, m.group(1))] = int(m.group(2), 0)
    return found


def main():
    ensure_capacitor()
    aars = unpack_aars()
    r_dir = os.path.join(TARGET, "generated-sources", "r")
    shutil.rmtree(r_dir, ignore_errors=True)
    os.makedirs(r_dir)
    packages = ["com.getcapacitor.android"] + sorted({p for _, p, _ in aars} - {APP_PACKAGE})
    cmd = ["aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors",
           "-M", os.path.join(ROOT, "src", "main", "AndroidManifest.xml"), "-I", FRAMEWORK,
           "-S", os.path.join(ROOT, "src", "main", "res"), "-S", os.path.join(CAP, "src", "main", "res")]
    for _, _, res in aars:
        if res:
            cmd += ["-S", res]
    cmd += ["-A", merged_assets(), "--extra-packages", ":".join(packages), "-m", "-J", r_dir,
            "-F", os.path.join(TARGET, "resources.ap_")]
    run(cmd)

    generated = os.path.join(r_dir, *APP_PACKAGE.split("."), "R.java")
    committed = os.path.join(ROOT, "src", "main", "java", *APP_PACKAGE.split("."), "R.java")
    made = fields(open(generated, encoding="utf-8").read())
    wrong = [f"R.{c}.{n} = {v} (aapt: {made.get((c, n))})"
             for (c, n), v in sorted(fields(open(committed, encoding="utf-8").read()).items())
             if made.get((c, n)) != v]
    if wrong:
        sys.exit("aapt disagrees with the committed R.java (see res/values/public.xml):\n" + "\n".join(wrong))
    os.remove(generated)

    config = os.path.join(TARGET, "test-classes", "com", "android", "tools")
    os.makedirs(config, exist_ok=True)
    with open(os.path.join(config, "test_config.properties"), "w") as f:
        f.write(f"android_merged_manifest={ROOT}/src/main/AndroidManifest.xml\n"
                f"android_resource_apk={TARGET}/resources.ap_\n"
                f"android_custom_package={APP_PACKAGE}\n")


if __name__ == "__main__":
    main()

#!/usr/bin/env python3
"""Build step run by Maven (generate-sources), from the project root, after dependency:copy-dependencies.

1. Unpacks every AAR's classes.jar and libs/*.jar in target/aars into target/classes, so that every
   plugin (kapt, kotlinc, javac, surefire) sees the library classes.
2. Compiles the app's manifest and res/ with the AARs' res/ into one resource APK with Debian's aapt,
   giving the names of the first commit's four R classes (sources in src/main/java) their ids through
   <public> declarations derived from those files.
3. Compiles the R classes of every other library package, generated from the same table, into
   target/classes, and writes Robolectric's test_config.properties.
Steps 2 and 3 are skipped when none of their inputs changed.
"""
import glob, hashlib, os, re, shutil, subprocess, zipfile

TARGET = 'target'
CLASSES = os.path.join(TARGET, 'classes')
AARS = sorted(glob.glob(os.path.join(TARGET, 'aars', '*.aar')))
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
MANIFEST = 'src/main/AndroidManifest.xml'
APP_RES = 'src/main/res'
OWN_R = ['com/selmetra/android/R.java', 'androidx/viewpager/R.java', 'coil/base/R.java',
         'com/drateren/composeprefs3/R.java']


def unpack_classes():
    stamp = os.path.join(CLASSES, '.aars')
    names = '\n'.join(os.path.basename(a) for a in AARS)
    if os.path.exists(stamp) and open(stamp).read() == names:
        return
    for aar in AARS:
        with zipfile.ZipFile(aar) as z:
            for jar in [n for n in z.namelist() if n == 'classes.jar' or re.match(r'libs/[^/]+\.jar$', n)]:
                with z.open(jar) as f, zipfile.ZipFile(f) as j:
                    for e in j.infolist():
                        n = e.filename
                        if e.is_dir() or n.endswith('module-info.class') or n.startswith('META-INF/versions/'):
                            continue
                        j.extract(e, CLASSES)
    os.makedirs(CLASSES, exist_ok=True)
    open(stamp, 'w').write(names)


def library_res():
    """Copies each AAR's res/ with the three filters aapt v1 needs; returns (res folders, packages)."""
    folders, packages = [], []
    out = os.path.join(TARGET, 'aar-res')
    shutil.rmtree(out, ignore_errors=True)
    for aar in AARS:
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as z:
            manifest = z.read('AndroidManifest.xml').decode()
            packages.append(re.search(r'package="([^"]+)"', manifest).group(1))
            entries = [n for n in z.namelist() if n.startswith('res/') and not n.endswith('/')]
            for n in entries:
                qualifiers = n.split('/')[1].split('-')
                if any(re.fullmatch(r'v(\d+)', q) and int(q[1:]) >= 30 for q in qualifiers):
                    continue
                data = z.read(n)
                if n.endswith('.xml') and '/values' in n:
                    text = data.decode()
                    text = re.sub(r'\s*<attr name="android:lStar"\s*/>', '', text)
                    text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
                    data = text.encode()
                path = os.path.join(out, name, n)
                os.makedirs(os.path.dirname(path), exist_ok=True)
                open(path, 'wb').write(data)
        if os.path.isdir(os.path.join(out, name, 'res')):
            folders.append(os.path.join(out, name, 'res'))
    return folders, packages


def public_xml(symbols):
    """<public> declarations for every id of the first commit's R classes (styleables are not resources).
    aapt v1 gives the first type number to a type without a public number, and then fails unless that
    type is attr (here 0x02): so each other type of the table (symbols: the R.txt of a run without these
    declarations) gets one public entry in a type number that is still free, and number 0x01 stays empty."""
    seen = {}
    for r in OWN_R:
        kind = None
        for line in open(os.path.join('src/main/java', r)):
            m = re.search(r'static final class (\w+)', line)
            if m:
                kind = m.group(1)
                continue
            m = re.search(r'static final int (\w+) = (0x[0-9a-f]+);', line)
            if m and kind != 'styleable':
                name = m.group(1).replace('_', '.') if kind == 'style' else m.group(1)
                old = seen.setdefault((kind, name), m.group(2))
                if old != m.group(2):
                    raise SystemExit('aars.py: %s/%s has two ids, %s and %s' % (kind, name, old, m.group(2)))
    numbers = {k: i[:6] for (k, n), i in seen.items()}
    free = (t for t in range(2, 0x80) if '0x7f%02x' % t not in numbers.values())
    for line in open(symbols):
        kind, name = line.split()[1:3]
        if kind != 'styleable' and kind not in numbers:
            numbers[kind] = '0x7f%02x' % next(free)
            seen[(kind, name.replace('_', '.') if kind == 'style' else name)] = numbers[kind] + '0000'
    rows = ['  <public type="%s" name="%s" id="%s"/>' % (k, n, i) for (k, n), i in sorted(seen.items())]
    # ids that the libraries make with @+id in layouts are not defined yet when aapt checks these
    rows += ['  <item type="id" name="%s"/>' % n for (k, n) in sorted(seen) if k == 'id']
    return '<?xml version="1.0" encoding="utf-8"?>\n<resources>\n%s\n</resources>\n' % '\n'.join(rows)


def digest(paths):
    h = hashlib.sha256()
    for p in paths:
        for f in sorted(glob.glob(p + '/**', recursive=True)) if os.path.isdir(p) else [p]:
            if os.path.isfile(f):
                h.update(f.encode())
                h.update(open(f, 'rb').read())
    return h.hexdigest()


def resources():
    stamp = os.path.join(TARGET, 'resources.stamp')
    key = digest([MANIFEST, APP_RES, 'build/aars.py'] + ['src/main/java/' + r for r in OWN_R] + AARS)
    if os.path.exists(stamp) and open(stamp).read() == key:
        return
    folders, packages = library_res()
    app_res = os.path.join(TARGET, 'app-res')
    shutil.rmtree(app_res, ignore_errors=True)
    shutil.copytree(APP_RES, app_res)
    os.makedirs(os.path.join(app_res, 'values'), exist_ok=True)
    gen = os.path.join(TARGET, 'generated-r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    own = {os.path.dirname(r).replace('/', '.') for r in OWN_R}
    extra = sorted(set(packages) - own)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', MANIFEST, '-S', app_res]
    for f in folders:
        cmd += ['-S', f]
    cmd += ['-I', FRAMEWORK, '-J', gen, '--output-text-symbols', gen]
    subprocess.run(cmd, check=True)
    open(os.path.join(app_res, 'values', 'public.xml'), 'w').write(public_xml(os.path.join(gen, 'R.txt')))
    cmd += ['--extra-packages', ':'.join(extra), '-F', os.path.join(TARGET, 'resources.ap_')]
    subprocess.run(cmd, check=True)
    sources = [f for f in glob.glob(gen + '/**/R.java', recursive=True)
               if os.path.relpath(f, gen) not in OWN_R]
    open(os.path.join(gen, 'sources.txt'), 'w').write('\n'.join(sources))
    subprocess.run(['javac', '-nowarn', '-J-Xmx2g', '-d', CLASSES, '@' + os.path.join(gen, 'sources.txt')],
                   check=True)
    config = os.path.join(TARGET, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config, exist_ok=True)
    open(os.path.join(config, 'test_config.properties'), 'w').write(
        'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.selmetra.android\n'
        % (os.path.abspath(MANIFEST), os.path.abspath(os.path.join(TARGET, 'resources.ap_'))))
    open(stamp, 'w').write(key)


if __name__ == '__main__':
    unpack_classes()
    resources()

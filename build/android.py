#!/usr/bin/env python3
"""Does the Android Gradle plugin's part for Maven: unpacks the AARs that maven-dependency-plugin
copied, links the resources with Debian's aapt v1, writes R classes and Robolectric's test config,
and links the source files that are in the build (src/main/java less the pom's exclusion list).

Usage: android.py <basedir> <android-all jar> <excluded files, comma or space separated>
"""
import glob, os, re, shutil, subprocess, sys, zipfile

base, android_all, excluded = sys.argv[1], sys.argv[2], set(sys.argv[3].replace(',', ' ').split())
T = os.path.join(base, 'target')
A = os.path.join(T, 'android')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.pelmerel.robocarpoli'


def run(*cmd, **kw):
    r = subprocess.run(cmd, capture_output=True, text=True, **kw)
    if r.returncode:
        sys.exit('%s failed:\n%s%s' % (cmd[0], r.stdout, r.stderr))
    return r.stdout


def unzip_classes(jar, dest):
    with zipfile.ZipFile(jar) as z:
        for n in z.namelist():
            if n.endswith('/') or n == 'module-info.class' or n.startswith('META-INF/versions/') \
                    or re.match(r'META-INF/[^/]+\.(SF|RSA|DSA|EC)$', n):
                continue
            z.extract(n, dest)


def fix_values(text):
    """aapt v1 can't read a few forms that aapt2 writes into AAR values."""
    text = re.sub(r'<id name=', '<item type="id" name=', text)
    text = re.sub(r'(<item type="id" name="[^"]*")\s*/>', r'\1/>', text)
    text = re.sub(r'<attr ([^>]*?)\s*format="[^"]*"([^>]*name="android:)', r'<attr \1\2', text)
    text = re.sub(r'(<attr name="android:[^"]*")\s+format="[^"]*"', r'\1', text)
    text = re.sub(r'<dimen name="([^"]*)">([^<]*%)</dimen>',
                  r'<item type="dimen" format="fraction" name="\1">\2</item>', text)
    return text


def fix_res(src, dest, macros):
    for root, _, files in os.walk(src):
        for f in files:
            s = os.path.join(root, f)
            d = os.path.join(dest, os.path.relpath(s, src))
            os.makedirs(os.path.dirname(d), exist_ok=True)
            if not f.endswith('.xml'):
                shutil.copyfile(s, d)
                continue
            text = open(s, encoding='utf-8').read()
            if os.path.basename(root).startswith('values'):
                text = re.sub(r'\s*<macro name="[^"]*">[^<]*</macro>', '', fix_values(text))
            else:
                text = text.replace('"@id/', '"@+id/')
            text = re.sub(r'@macro/(\w+)', lambda m: macros[m.group(1)], text)
            open(d, 'w', encoding='utf-8').write(text)


# 1. The AARs: classes to the class paths, res fixed for aapt v1, assets kept.
aars = sorted(glob.glob(os.path.join(A, 'aars', '*', '*.aar')))
stamp = os.path.join(A, 'aars.stamp')
names = '\n'.join(os.path.relpath(a, os.path.join(A, 'aars')) for a in aars)
if aars and (not os.path.exists(stamp) or open(stamp).read() != names):
    shutil.rmtree(os.path.join(A, 'exploded'), ignore_errors=True)
    macros = {}
    for aar in aars:
        with zipfile.ZipFile(aar) as z:
            for n in z.namelist():
                if re.match(r'res/values[^/]*/.*\.xml$', n):
                    for m in re.finditer(r'<macro name="([^"]*)">([^<]*)</macro>', z.read(n).decode()):
                        macros[m.group(1)] = m.group(2)
    for aar in aars:
        scope = os.path.basename(os.path.dirname(aar))
        x = os.path.join(A, 'exploded', os.path.basename(aar)[:-4])
        zipfile.ZipFile(aar).extractall(x)
        classes = os.path.join(T, 'test-classes' if scope == 'test' else 'classes')
        for jar in [os.path.join(x, 'classes.jar')] + glob.glob(os.path.join(x, 'libs', '*.jar')):
            if os.path.exists(jar):
                unzip_classes(jar, classes)
        if os.path.isdir(os.path.join(x, 'res')) and scope != 'test':
            fix_res(os.path.join(x, 'res'), os.path.join(x, 'res-aapt'), macros)
    open(stamp, 'w').write(names)
shutil.rmtree(os.path.join(A, 'aars'), ignore_errors=True)
exploded = sorted(glob.glob(os.path.join(A, 'exploded', '*')))

# 2. Framework symbols newer than framework-res.apk (API 29), with android-all's ids, as a stub apk.
stub_apk = os.path.join(A, 'framework-stub.apk')
if not os.path.exists(stub_apk):
    dump = run('aapt', 'dump', 'resources', FRAMEWORK)
    have = set(re.findall(r'spec resource 0x[0-9a-f]+ android:(\w+/\w+)', dump))
    have |= set('attr/' + n for n in re.findall(r'spec resource 0x[0-9a-f]+ android:\^attr-private/(\w+)', dump))
    types = ['attr', 'id', 'style', 'string', 'dimen', 'color', 'array', 'drawable', 'integer', 'bool']
    out = run('javap', '-constants', '-cp', android_all, *['android.R$' + t for t in types])
    public, values, t = [], [], None
    for line in out.splitlines():
        m = re.match(r'public (?:final )?class android\.R\$(\w+)', line)
        if m:
            t = m.group(1)
        m = re.match(r'\s*public static final int (\w+) = (-?\d+);', line)
        if m and t and '%s/%s' % (t, m.group(1)) not in have:
            name, rid = m.group(1), int(m.group(2)) & 0xffffffff
            public.append('<public type="%s" name="%s" id="0x%08x"/>' % (t, name, rid))
            values.append({'attr': '<attr name="%s"/>', 'id': '<item type="id" name="%s"/>',
                           'style': '<style name="%s"/>', 'string': '<string name="%s"/>',
                           'dimen': '<dimen name="%s">0dp</dimen>', 'color': '<color name="%s">#0000</color>',
                           'array': '<array name="%s"/>', 'drawable': '<drawable name="%s">#0000</drawable>',
                           'integer': '<integer name="%s">0</integer>', 'bool': '<bool name="%s">false</bool>'}[t]
                          % name)
    sd = os.path.join(A, 'framework-stub')
    os.makedirs(os.path.join(sd, 'res', 'values'), exist_ok=True)
    open(os.path.join(sd, 'AndroidManifest.xml'), 'w').write(
        '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>')
    open(os.path.join(sd, 'res', 'values', 'public.xml'), 'w').write(
        '<resources>\n%s\n</resources>\n' % '\n'.join(public))
    open(os.path.join(sd, 'res', 'values', 'values.xml'), 'w').write(
        '<resources>\n%s\n</resources>\n' % '\n'.join(values))
    run('aapt', 'package', '-f', '-x', '-M', os.path.join(sd, 'AndroidManifest.xml'), '-S', os.path.join(sd, 'res'),
        '-I', FRAMEWORK, '-F', stub_apk)

# 3. aapt: the app's R and the resource apk; the app's res last, so that it overlays the libraries'.
gen = os.path.join(T, 'generated-sources', 'r')
shutil.rmtree(gen, ignore_errors=True)
os.makedirs(gen)
assets = os.path.join(A, 'assets')
shutil.rmtree(assets, ignore_errors=True)
for x in exploded + [os.path.join(base, 'src', 'main')]:
    if os.path.isdir(os.path.join(x, 'assets')):
        shutil.copytree(os.path.join(x, 'assets'), assets, dirs_exist_ok=True)
os.makedirs(assets, exist_ok=True)
manifest = os.path.join(base, 'src', 'main', 'AndroidManifest.xml')
cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors', '-M', manifest]
for x in exploded:
    if os.path.isdir(os.path.join(x, 'res-aapt')):
        cmd += ['-S', os.path.join(x, 'res-aapt')]
if os.path.isdir(os.path.join(base, 'src', 'main', 'res')):
    cmd += ['-S', os.path.join(base, 'src', 'main', 'res')]
cmd += ['-A', assets, '-I', FRAMEWORK, '-I', stub_apk, '-J', gen, '--output-text-symbols', A,
        '-F', os.path.join(A, 'resources.ap_')]
run(*cmd)

# 4. Each library's R, with the app's ids, as the Android Gradle plugin writes it.
symbols = {}
for line in open(os.path.join(A, 'R.txt')):
    kind, t, name, value = line.rstrip('\n').split(' ', 3)
    symbols[(t, name)] = (kind, value)
for x in exploded:
    if not os.path.exists(os.path.join(x, 'R.txt')):
        continue
    package = re.search(r'package="([^"]+)"', open(os.path.join(x, 'AndroidManifest.xml')).read()).group(1)
    if package == APP_PACKAGE or os.path.exists(os.path.join(gen, *package.split('.'), 'R.java')):
        continue
    classes = {}
    for line in open(os.path.join(x, 'R.txt')):
        parts = line.split(' ', 3)
        if len(parts) == 4 and (parts[1], parts[2]) in symbols:
            kind, value = symbols[(parts[1], parts[2])]
            classes.setdefault(parts[1], []).append('    public static final %s %s = %s;' % (kind, parts[2], value))
    d = os.path.join(gen, *package.split('.'))
    os.makedirs(d, exist_ok=True)
    open(os.path.join(d, 'R.java'), 'w').write('package %s;\n\npublic final class R {\n%s}\n' % (package, ''.join(
        '  public static final class %s {\n%s\n  }\n' % (t, '\n'.join(v)) for t, v in sorted(classes.items()))))

# 5. Robolectric's test config.
tc = os.path.join(T, 'test-classes', 'com', 'android', 'tools')
os.makedirs(tc, exist_ok=True)
open(os.path.join(tc, 'test_config.properties'), 'w').write(
    'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_merged_assets=%s\nandroid_custom_package=%s\n'
    % (manifest, os.path.join(A, 'resources.ap_'), assets, APP_PACKAGE))
deps = os.path.join(A, 'robolectric-deps')
os.makedirs(deps, exist_ok=True)
link = os.path.join(deps, os.path.basename(android_all))
if not os.path.lexists(link):
    os.symlink(android_all, link)

# 6. The sources in the build: src/main/java less the excluded files, linked into one folder.
src = os.path.join(base, 'src', 'main', 'java')
inc = os.path.join(T, 'generated-sources', 'included')
shutil.rmtree(inc, ignore_errors=True)
for root, _, files in os.walk(src):
    for f in files:
        rel = os.path.relpath(os.path.join(root, f), src)
        if rel not in excluded:
            os.makedirs(os.path.join(inc, os.path.dirname(rel)), exist_ok=True)
            os.symlink(os.path.join(root, f), os.path.join(inc, rel))

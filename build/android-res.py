#!/usr/bin/env python3
"""Unpacks the AARs that Maven copied to target/aars/SCOPE/, merges their classes into
target/classes (test ones into target/test-classes), rewrites a copy of each res/ for
Debian's aapt v1 and links all resources: R sources into argv[1], target/app.ap_."""
import glob, os, re, shutil, subprocess, sys, zipfile
from xml.dom import minidom

GEN, T = sys.argv[1], 'target'
INLINE_DIR = {'android:animation': 'animator', 'android:fillColor': 'color',
              'android:strokeColor': 'color', 'android:interpolator': 'interpolator'}


def unjar(jar, dest):
    with zipfile.ZipFile(jar) as z:
        z.extractall(dest, [n for n in z.namelist() if not n.endswith('module-info.class')])


def inline_aapt_attrs(text, src_dir, name, out):
    """Moves each inline <aapt:attr> into a file of its own, innermost first."""
    doc = minidom.parseString(text)
    ns = {k: v for k, v in doc.documentElement.attributes.items() if k.startswith('xmlns:')}
    n = 0
    while doc.getElementsByTagName('aapt:attr'):
        e = doc.getElementsByTagName('aapt:attr')[-1]
        child = next(c for c in e.childNodes if c.nodeType == c.ELEMENT_NODE)
        for k, v in ns.items():
            child.setAttribute(k, v)
        attr = e.getAttribute('name')
        kind = INLINE_DIR.get(attr, 'drawable')
        new = '%s_aapt%d' % (name, n)
        n += 1
        d = os.path.join(out, re.sub(r'^[a-z]+', kind, src_dir))
        os.makedirs(d, exist_ok=True)
        with open(os.path.join(d, new + '.xml'), 'w') as f:
            f.write('<?xml version="1.0" encoding="utf-8"?>\n' + child.toxml())
        e.parentNode.setAttribute(attr, '@%s/%s' % (kind, new))
        e.parentNode.removeChild(e)
    return doc.toxml()


def android_attr(m):
    """A framework attr in a styleable: no format; lStar (API 31) becomes a local attr."""
    tag = re.sub(r' format="[^"]*"', '', m.group(0))
    return tag.replace('"android:lStar"', '"android_lStar" format="float"')


def patch_res(res, out):
    """Copies res/ to out/ as aapt v1 (API 29) can read it: no -v30+ folders, macros
    expanded, <id> as <item>, fraction dimens typed, forward @id refs as @+id, inline
    <aapt:attr> moved to files."""
    macros = {}
    for f in glob.glob(res + '/values*/*.xml'):
        macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', open(f).read()))
    for d in sorted(os.listdir(res)):
        v = re.search(r'-v(\d+)\b', d)
        if v and int(v.group(1)) >= 30:  # names framework resources API 29 lacks
            continue
        os.makedirs(os.path.join(out, d), exist_ok=True)
        for f in os.listdir(os.path.join(res, d)):
            src, dst = os.path.join(res, d, f), os.path.join(out, d, f)
            if not f.endswith('.xml'):
                shutil.copy(src, dst)
                continue
            s = open(src, encoding='utf-8').read()
            s = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], s)
            if d.startswith('values'):
                s = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', s)
                s = re.sub(r'<id\b', '<item type="id"', s).replace('</id>', '</item>')
                s = re.sub(r'<attr [^>]*name="android:[^>]*>', android_attr, s)
                s = re.sub(r'<dimen (name="[^"]+")>([-\d.]+%p?)</dimen>',
                           r'<item type="dimen" format="fraction" \1>\2</item>', s)
            else:
                s = s.replace('"@id/', '"@+id/')
                if '<aapt:attr' in s:
                    s = inline_aapt_attrs(s, d, f[:-4], out)
            with open(dst, 'w', encoding='utf-8') as w:
                w.write(s)


res_dirs, packages = [], []
shutil.rmtree(T + '/aar-res', ignore_errors=True)
for scope in ('compile', 'runtime', 'test'):
    for aar in sorted(glob.glob('%s/aars/%s/*.aar' % (T, scope))):
        name = os.path.basename(aar)[:-4]
        d = '%s/aar/%s' % (T, name)
        shutil.rmtree(d, ignore_errors=True)
        unjar(aar, d)
        classes = T + ('/test-classes' if scope == 'test' else '/classes')
        for jar in glob.glob(d + '/classes.jar') + glob.glob(d + '/libs/*.jar'):
            unjar(jar, classes)
        if scope != 'test' and glob.glob(d + '/res/*/*'):
            patch_res(d + '/res', '%s/aar-res/%s' % (T, name))
            res_dirs += ['-S', '%s/aar-res/%s' % (T, name)]
            packages.append(re.search(r'package="([^"]+)"', open(d + '/AndroidManifest.xml').read()).group(1))

shutil.rmtree(GEN, ignore_errors=True)
os.makedirs(GEN)
app_res = ['-S', 'src/main/res'] if os.path.isdir('src/main/res') else []
subprocess.run(['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-J', GEN,
                '-M', 'src/main/AndroidManifest.xml', *app_res, *res_dirs,
                '--extra-packages', ':'.join(packages),
                '-I', '/usr/share/android-framework-res/framework-res.apk',
                '-F', T + '/app.ap_'], check=True)

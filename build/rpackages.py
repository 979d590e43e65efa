"""Prints, joined by ':', the packages that need an R class: each AAR manifest's package, each
package imported as X.R, and the package of each file that uses R without importing one."""
import os, re, sys

src, manifests = sys.argv[1], sys.argv[2:]
pkgs = set()
for m in manifests:
    found = re.search(r'package="([^"]+)"', open(m, encoding='utf-8', errors='replace').read())
    if found:
        pkgs.add(found.group(1))
for dirpath, _, files in os.walk(src, followlinks=True):
    for f in files:
        if not f.endswith(('.java', '.kt')):
            continue
        text = open(os.path.join(dirpath, f), encoding='utf-8', errors='replace').read()
        imports = re.findall(r'^import\s+([\w.]+)\.R\b\s*;?\s*$', text, re.M)
        pkgs.update(imports)
        own = re.search(r'^package\s+([\w.]+)', text, re.M)
        if own and not imports and re.search(r'(?<![\w.])R\.(id|layout|string|drawable|color|dimen|style|anim|raw|array|attr|mipmap|styleable|xml|integer|bool|menu|font)\.', text):
            pkgs.add(own.group(1))
pkgs.discard('com.dortefen.jiuyetong')
print(':'.join(sorted(pkgs)))

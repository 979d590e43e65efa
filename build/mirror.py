"""Mirrors SRC into DST as links, leaving out the files that EXCLUDES names.

EXCLUDES has one pattern a line, relative to SRC: a folder ending in '/' leaves out all below it,
else a glob ('*' within a folder, '**' across folders); '#' starts a comment."""
import os, re, sys


def pattern(glob):
    if glob.endswith('/'):
        glob += '**'
    out = ''
    i = 0
    while i < len(glob):
        if glob.startswith('**', i):
            out += '.*'
            i += 2
        elif glob[i] == '*':
            out += '[^/]*'
            i += 1
        else:
            out += re.escape(glob[i])
            i += 1
    return re.compile(out + '$')


src, dst, excludes = sys.argv[1:4]
pats = [pattern(l.split('#', 1)[0].strip()) for l in open(excludes) if l.split('#', 1)[0].strip()]
for dirpath, _, files in os.walk(src):
    for f in files:
        rel = os.path.relpath(os.path.join(dirpath, f), src)
        if any(p.match(rel) for p in pats):
            continue
        out = os.path.join(dst, rel)
        os.makedirs(os.path.dirname(out), exist_ok=True)
        os.symlink(os.path.abspath(os.path.join(dirpath, f)), out)

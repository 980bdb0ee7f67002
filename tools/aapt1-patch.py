#!/usr/bin/env python3
"""Rewrites exploded AAR res/ folders (in place) into what Debian's aapt v1 accepts.
usage: aapt1-patch.py RESDIR...
  <id name="x"/>                       -> <item type="id" name="x"/>           (aapt2-only tag)
  <attr name="android:lStar"/>         -> dropped (API 31 attr; R alias added by android-prep.sh)
  <attr format=".." name="android:x"/> -> <attr name="android:x"/>             (aapt1: "already defined")
  <macro name="m">V</macro> + @macro/m -> V substituted in every XML of that library, macro dropped
  <dimen name="x">30%</dimen>          -> <item type="dimen" format="fraction" ...>
  "@id/x" outside values*/                -> "@+id/x"   (aapt1 allows no forward reference to an id)
"""
import os, re, sys

ID = re.compile(r'<id\s+name="([^"]+)"\s*(?:/>|>\s*</id>)')
LSTAR = re.compile(r'[ \t]*<attr\s+name="android:lStar"\s*/>\s*\n?')
AFMT = re.compile(r'<attr\s+format="[^"]*"\s+name="(android:[^"]+)"')
MACRO = re.compile(r'[ \t]*<macro\s+name="([^"]+)"\s*>(.*?)</macro>\s*\n?', re.S)
FRAC = re.compile(r'<dimen\s+name="([^"]+)"\s*>\s*([0-9.]+%p?)\s*</dimen>')
MREF = re.compile(r'@macro/([A-Za-z0-9_.]+)')

for res in sys.argv[1:]:
    files = [os.path.join(d, f) for d, _, fs in os.walk(res) for f in fs if f.endswith(".xml")]
    texts = {}
    for p in files:
        with open(p, encoding="utf-8") as fh:
            texts[p] = fh.read()
    macros = {}
    for p, t in texts.items():
        for name, val in MACRO.findall(t):
            macros[name] = val.strip()
    for _ in range(5):   # macros may name macros
        macros = {k: MREF.sub(lambda m: macros.get(m.group(1), m.group(0)), v) for k, v in macros.items()}
    for p, t in texts.items():
        n = ID.sub(r'<item type="id" name="\1"/>', t)
        n = LSTAR.sub("", n)
        n = FRAC.sub(r'<item type="dimen" format="fraction" name="\1">\2</item>', n)
        n = AFMT.sub(r'<attr name="\1"', n)
        if macros:
            n = MACRO.sub("", n)
            n = MREF.sub(lambda m: macros[m.group(1)], n)
        if not os.path.basename(os.path.dirname(p)).startswith("values"):
            n = n.replace('"@id/', '"@+id/')
        if n != t:
            with open(p, "w", encoding="utf-8") as fh:
                fh.write(n)

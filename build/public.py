#!/usr/bin/env python3
"""Writes src/main/res/values/public.xml: pins each resource that is defined, in src/main/res or
in a library's res unpacked by the last build, to the number that app/bui330/AppResources.java
gives it; an id only where the app's res/values declares it. A pin names the resource as res
declares it ("faq.answer_app_1" for the R field faq_answer_app_1). Run after adding resources:
python3 build/public.py, then build again."""
import glob
import os
import re

TYPES = {"IdResources": "id", "StringResources": "string", "LayoutResources": "layout",
         "DrawableResources": "drawable", "ColorResources": "color"}
app = open("src/main/java/com/bosch/ebike/app/bui330/AppResources.java").read()
numbers = {}
for cls, body in re.findall(r"static final class (\w+) \{(.*?)\n    \}", app, re.S):
    for name, value in re.findall(r"\b(\w+) = (\d+);", body):
        numbers[(TYPES[cls], name)] = int(value)


def defined_in(res, ids):
    found = set()
    for path in glob.glob(os.path.join(res, "*", "*")):
        kind = os.path.basename(os.path.dirname(path)).split("-")[0]
        if kind != "values":
            found.add((kind, os.path.basename(path).split(".")[0]))
        elif not path.endswith("public.xml"):
            for tag, attrs in re.findall(r"<(\w+)\s([^>]*)>", open(path).read()):
                name = re.search(r'name="([^"]+)"', attrs)
                kind = re.search(r'type="([^"]+)"', attrs)
                kind = kind.group(1) if tag == "item" and kind else tag
                if name and (kind != "id" or ids):
                    found.add((kind, name.group(1)))
    return found


defined = defined_in("src/main/res", True)
for res in glob.glob("target/aar/compile/*/res"):
    defined |= defined_in(res, False)
declared = {(kind, name.replace(".", "_")): name for kind, name in defined}

lines = ['<?xml version="1.0" encoding="utf-8"?>',
         "<!-- Written by build/public.py from app/bui330/AppResources.java. -->", "<resources>"]
for (kind, name), value in sorted(numbers.items(), key=lambda e: e[1]):
    if (kind, name) in declared:
        lines.append(f'    <public type="{kind}" name="{declared[(kind, name)]}" id="0x{value:08x}" />')
lines.append("</resources>")
open("src/main/res/values/public.xml", "w").write("\n".join(lines) + "\n")

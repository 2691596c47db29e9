#!/usr/bin/env bash
# Stand-in for the effect packs on the content server (moviebooth/v128/expl<code>.zip): each zip
# holds expl_01.webp.. (a growing semi-transparent orange circle) and a 1 s tone sound.m4a, flat.
# Usage: make_packs.sh <dataDir> [code...]   (default: every effect code of MovieFiles.getEffects)
set -euo pipefail
[ $# -ge 1 ] || { echo "usage: $0 <dataDir> [code...]" >&2; exit 2; }
out="$1/files/moviebooth/v128"; shift
mkdir -p "$out"
# code:frame count, the 5th VideoItem argument (fps) in MovieFiles.getEffects
declare -A FRAMES
for p in 0:161 1:493 2:305 3:242 4:164 5:180 6:75 7:142 8:129 9:172 21:304 10:240 11:285 12:145 \
         13:100 14:211 15:66 16:176 31:274 17:119 18:40 19:145 20:286 22:242 23:221 24:371 \
         25:225 26:215 27:159 28:129 29:311 30:440; do FRAMES[${p%:*}]=${p#*:}; done
[ $# -gt 0 ] || set -- $(printf '%s\n' "${!FRAMES[@]}" | sort -n)

make_pack() { # code count
  local zip="$out/expl$1.zip" tmp; tmp=$(mktemp -d)
  ffmpeg -nostdin -hide_banner -loglevel error -y \
    -f lavfi -i "color=c=black@0:s=160x90:r=25,format=rgba,geq=r=255:g=140:b=0:a='if(lte(hypot(X-W/2,Y-H/2),6+36*N/$2),153,0)'" \
    -f lavfi -i "sine=f=660:d=1" \
    -map 0:v -frames:v "$2" -c:v libwebp -q:v 60 -pix_fmt yuva420p -start_number 1 "$tmp/expl_%02d.webp" \
    -map 1:a -c:a aac -b:a 64k "$tmp/sound.m4a"
  if command -v zip >/dev/null; then (cd "$tmp" && zip -q -0 "$zip.part" ./*)
  else jar --create --no-manifest --file "$zip.part" -C "$tmp" .; fi
  mv "$zip.part" "$zip"; rm -rf "$tmp"
}

for c in "$@"; do
  [ -n "${FRAMES[$c]:-}" ] || { echo "unknown effect code $c" >&2; exit 2; }
  [ -s "$out/expl$c.zip" ] && continue
  while [ "$(jobs -rp | wc -l)" -ge "$(nproc)" ]; do wait -n || true; done
  make_pack "$c" "${FRAMES[$c]}" &
done
wait
for c in "$@"; do [ -s "$out/expl$c.zip" ] || { echo "failed to make expl$c.zip" >&2; exit 1; }; done

#!/usr/bin/env bash
# Makes the word-prediction dictionaries the service stand-in serves for download (stubs.server.StandInServer):
# target/wp-dictionaries/<language>/words.txt and bigrams.txt, by build/wp-words.py from the word list and the
# fortune cookies of Debian's packages (apt-get install wspanish fortunes-es witalian fortunes-it), every word of
# the list kept. Other languages have none, and the stand-in answers their downloads with an error.
set -euo pipefail
cd "$(dirname "$0")/../.."
dictionary() {
  local out=target/wp-dictionaries/$1
  if [ -f $out/words.txt ] && [ $out/words.txt -nt build/wp-words.py ]; then return; fi
  python3 build/wp-words.py $out "$2" "$3" 0
}
dictionary es /usr/share/dict/spanish /usr/share/games/fortunes/es
dictionary it /usr/share/dict/italian /usr/share/games/fortunes/it

#!/usr/bin/env python3
"""Makes the word-prediction data of src/main/assets/en-US (read by the engine stand-in in stubs/), and
run by the build, the dictionaries the service stand-in serves for download (stubs/server/dictionaries.sh):
words.txt   "word<TAB>count", the words of Debian's wamerican list that occur in the corpus, most
            frequent first;
bigrams.txt "word next<TAB>count", word pairs that follow each other in a sentence ("<s>" stands
            for a sentence's start).
Counts come from the fortune cookie files of Debian's fortunes and fortunes-min packages. en-US is not
made by the build: its output is committed. Needs `apt-get install wamerican fortunes fortunes-min`.
A minimum count of 0 keeps every word of the list, each counted once more than in the corpus.
usage: wp-words.py <out dir> [word list] [fortunes dir] [minimum count]"""
import collections, os, re, sys

OUT = sys.argv[1]
WORDS = sys.argv[2] if len(sys.argv) > 2 else '/usr/share/dict/american-english'
CORPUS = sys.argv[3] if len(sys.argv) > 3 else '/usr/share/games/fortunes'
MIN_WORD = int(sys.argv[4]) if len(sys.argv) > 4 else 2
MIN_PAIR = 3

known = set(l.strip() for l in open(WORDS, encoding='utf-8') if l.strip())
token_re = re.compile(r"[^\W\d_]+(?:'[^\W\d_]+)?|\S")

forms = collections.defaultdict(collections.Counter)  # lower-case word -> its forms inside a sentence
counts, pairs = collections.Counter(), collections.Counter()
segments = []  # (starts a sentence, tokens) between punctuation marks
for name in sorted(os.listdir(CORPUS)):
    path = os.path.join(CORPUS, name)
    if name.endswith(('.dat', '.u8')) or name == 'ascii-art' or not os.path.isfile(path):
        continue
    raw = open(path, 'rb').read()
    try:
        text = raw.decode('utf-8')
    except UnicodeDecodeError:
        text = raw.decode('latin-1')
    for cookie in text.split('\n%\n'):
        lines = [l for l in cookie.split('\n') if not l.strip().startswith('--')]  # no attribution lines
        start, segment = True, []
        for tok in token_re.findall(' '.join(lines)):
            if tok[0].isalpha():
                if segment or not start:
                    forms[tok.lower()][tok] += 1
                segment.append(tok)
            elif tok not in "'-":
                segments.append((start, segment))
                start, segment = tok in '.!?', []
        segments.append((start, segment))


def canonical(lower):
    for form, _ in forms[lower].most_common():
        if form in known:
            return form
    return lower if lower in known else None


def word(token):
    w = canon.setdefault(token.lower(), canonical(token.lower()))
    return w if w and (len(w) > 1 or w in ('a', 'I')) else None  # no lone letters but these two


canon = {}
for start, segment in segments:
    words = [word(w) for w in segment]
    counts.update(w for w in words if w)
    for a, b in zip(words, words[1:]):
        if a and b:
            pairs[(a, b)] += 1
    if start and words and words[0]:
        pairs[('<s>', words[0])] += 1

if MIN_WORD == 0:
    counts.update(known)
os.makedirs(OUT, exist_ok=True)
with open(os.path.join(OUT, 'words.txt'), 'w', encoding='utf-8') as f:
    for w, c in sorted(counts.items(), key=lambda e: (-e[1], e[0])):
        if c >= MIN_WORD:
            f.write('%s\t%d\n' % (w, c))
with open(os.path.join(OUT, 'bigrams.txt'), 'w', encoding='utf-8') as f:
    for (a, b), c in sorted(pairs.items(), key=lambda e: (e[0][0].lower(), -e[1], e[0][1])):
        if c >= MIN_PAIR and counts[b] >= MIN_WORD and (a == '<s>' or counts[a] >= MIN_WORD):
            f.write('%s %s\t%d\n' % (a, b, c))

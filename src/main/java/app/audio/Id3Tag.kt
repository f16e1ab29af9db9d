package app.audio

/** What one tag block (ID3v2, or the one a DSF/DFF file holds) gives: lyric texts and tag values. */
class Id3Tag(val lyrics: List<String>, val pairs: Map<String, String>)

package com.velnozo.dolphindict.business.objs.dict

/**
 * A dictionary entry. su is 200 when the word was found (tip explains otherwise); arg is the word
 * that was asked for. po = pronunciations, cg = word forms, st = short translations,
 * rw = related words, tr = translation sections, eg = examples.
 */
data class Dict(
        val su: Int,
        var arg: String?,
        val tip: String?,
        val wd: String,
        val po: List<Pron>?,
        val cg: List<Change>?,
        val st: List<ShortTranslation>?,
        val rw: Related?,
        val tr: Translations?,
        val eg: List<Example>?
) {
    /** la is "英" or "美", po the phonetic text, au the audio url. */
    data class Pron(val la: String?, val po: String?, val au: String)

    data class Change(val t: String?, val wd: String?)

    data class ShortTranslation(val ps: String?, val tr: String)

    data class Related(val rl: WordGroup?, val sy: WordGroup?, val an: WordGroup?)

    data class WordGroup(val ps: String?, val wds: List<String>)

    /** auth = authoritative, cross = English-English, homo = English-Chinese, web = from the web. */
    data class Translations(val auth: List<TranslationSense>?, val cross: List<TranslationSense>?,
                            val homo: List<TranslationSense>?, val web: List<TranslationSense>?)

    data class Example(val ix: String, val t1: String?, val t2: String?)
}

package com.velnozo.dolphindict.business.objs.ui

/** One entry of a page: pronunciations, parts of speech, word forms and senses. */
data class Entity(
        val etymology: String?,
        val pronunciations: List<Pronunciation>?,
        val partsOfSpeech: List<String>?,
        val wordForms: List<WordForm>?,
        val senses: List<Sense>?
) {
    /** type is e.g. "IPA", note "US" or "UK". */
    data class Pronunciation(val type: String?, val note: String, val text: String)

    data class WordForm(val showText: String?)

    data class Sense(val gloss: String?, val translations: List<Translation>?, val examples: List<String>?)

    data class Translation(val translation: String)
}

package br.com.pelratro.player


// Default content type: every item gets the same (null) type.
internal object HomeLibraryPosterNoContentType : Function1<Any?, Any?> {
    /**
     * The item is ignored, so every poster shares one content type.
     */
    override operator fun invoke(item: Any?): Any? {
        return null
    }
}

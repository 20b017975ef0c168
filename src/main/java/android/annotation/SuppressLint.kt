package android.annotation

/**
 * Shim für die Desktop-JVM: Ersatz für die Android-Annotation, damit Android-Code auf der JVM kompiliert.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class SuppressLint(vararg val value: String)

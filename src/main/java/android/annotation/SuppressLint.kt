package android.annotation

/**
 * Masaüstü JVM için Android ek açıklamasının karşılığı; Android kodu JVM'de de derlenir.
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class SuppressLint(vararg val value: String)

package files

private val UNSAFE_CHARACTERS = Regex("[\\\\/:*?\"<>|\\x00-\\x1f\\x7f]")

/**
 * A file name safe on the device: the last path part only, characters that file systems refuse
 * replaced by '_', no leading or trailing dots or spaces, never empty. A name without an extension
 * gets [fallbackExtension].
 */
fun sanitizeFileName(name: String?, fallbackExtension: String): String {
    val lastPart = name.orEmpty().substringAfterLast('/').substringAfterLast('\\')
    val clean = UNSAFE_CHARACTERS.replace(lastPart, "_").trim().trim('.', ' ').ifEmpty { "download" }
    return if ('.' in clean) clean else clean + fallbackExtension
}

package app.runtime

import java.io.InputStream
import java.io.OutputStream

/**
 * Stand-in for the document picker's copy step that the merged runtime.MultiFunction1 (kind 0) and
 * writeMaps read: the function that copies a stream into another and answers the bytes copied.
 */
class CopyStep(val streamCopier: (InputStream, OutputStream) -> Any?)

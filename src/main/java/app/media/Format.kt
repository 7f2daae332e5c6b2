/*
 * Provides a version constant and Long extensions that render a millisecond timestamp as text and
 * a byte count as a readable size.
 */
package app.media

import android.content.Context
import android.text.format.Formatter
import java.text.DateFormat
import java.text.SimpleDateFormat

private const val Version = 1
/**
 * 版本号
 */
val version: Int get() = Version

/**
 * 格式化时间
 */
fun Long.formatDate(pattern: String = "MM/dd/yyyy HH:mm"): String {
    // A new formatter is made on each call; applyPattern replaces its default style, leaving only
    // the locale.
    val sdf = DateFormat.getDateInstance() as SimpleDateFormat
    
    sdf.applyPattern(pattern)
    return sdf.format(this)
}

/**
 * 格式化文件尺寸 (B, KB, MB, GB,...)
 */
fun Long.formatFileSize(context: Context): String {
    return Formatter.formatFileSize(context, this)
}

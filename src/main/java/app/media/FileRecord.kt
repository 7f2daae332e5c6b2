/*
 * Holds one file's id, size, modified time and path, plus mutable selection state and duration;
 * identity rests on the id alone.
 */
package app.media

import java.io.File

/**
 * 文件信息
 */
data class FileRecord(
        val id: Long,
        /** 大小  */
        val size: Long,
        /** 最后修改时间  */
        val date: Long,
        /** 路径  */
        var path: String,
        /** 是否选中  */
        var state: Int = 0,
        /** 音乐时长  */
        var duration: Long = 0
) {

    /**
     * 文件名称
     */
    val fileName: String
        get() = path.substringAfterLast(File.separator)

    /**
     * 校验文件信息的合理性
     */
    val isValid: Boolean
        get() = 0L != size && 0L != date

    /**
     * Two records with the same id are equal even if path, state or size differ, and a subclass
     * instance never equals this class.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (FileRecord::class.java != other?.javaClass) {
            return false
        }
        return id == (other as FileRecord).id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }

    override fun toString(): String {
        return this.path
    }

}

/*
 * Holds one message's text, origin, type, length and creation time, and converts it to an Android
 * Parcel and back. The Parcel constructor reads the fields in the order writeToParcel writes them:
 * content, from, type, contentLength, date. The two must stay in step.
 */
package com.mob.lee.fastair.model

import android.os.Parcel
import android.os.Parcelable
import app.media.version

class Message(var content: String = "",
              var from: Int = ORIGIN_LOCAL,
              var type: Int = version,
              var contentLength : Int = content.length,
              var date: Long = System.currentTimeMillis()) : Parcelable {

    /**
     * Runs the no-argument defaults first, then overwrites every field. A null string read from
     * the parcel becomes empty.
     */
    constructor(source: Parcel) : this() {
        content = source.readString() ?: ""
        from = source.readInt()
        type = source.readInt()
        contentLength = source.readInt()
        date = source.readLong()
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(content)
        writeInt(from)
        writeInt(type)
        writeInt(contentLength)
        writeLong(date)
    }

    companion object {
        val originRemote: Int
            get() = ORIGIN_REMOTE

        val originLocal: Int
            get() = ORIGIN_LOCAL

        @JvmField
        val CREATOR: Parcelable.Creator<Message> = object : Parcelable.Creator<Message> {
            override fun createFromParcel(source: Parcel): Message = Message(source)
            override fun newArray(size: Int): Array<Message?> = arrayOfNulls(size)
        }

        private const val ORIGIN_REMOTE = 2

        private const val ORIGIN_LOCAL = 1
    }

    /**
     * Date is compared too, so two messages with the same text created in different milliseconds
     * are unequal.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Message) return false

        if (content != other.content) return false
        if (from != other.from) return false
        if (type != other.type) return false
        if (contentLength != other.contentLength) return false
        if (date != other.date) return false

        return true
    }

    override fun hashCode(): Int {
        var result = content.hashCode()
        result = 31 * result + from
        result = 31 * result + type
        result = 31 * result + contentLength
        result = 31 * result + date.hashCode()
        return result
    }

    override fun toString(): String {
        return "Message(content=$content, from=$from, type=$type, contentLength=$contentLength, date=$date)"
    }
}

package com.galnovel.analysiscustom.data

/** Receives each stored record that a [DataReporter] hands on for upload. */
interface IReport {
    /**
     * Answer each id with uploadSuccess or uploadFailed; until then it is not handed on again.
     */
    fun upload(id: Long, data: String?)
}

package ai.brivenix.unity.telemetry

import android.content.Context
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream

/**
 * Hands each event to NetworkRequestWorker as a one-event batch: a JSON array, gzip-compressed
 * under the "body" input key.
 */
object EventStream {
    lateinit var context: Context

    fun publish(name: String, payload: String) {
        val batch = """[{"event":"$name","timestamp":${System.currentTimeMillis()},"data":$payload}]"""
        val bos = ByteArrayOutputStream()
        GZIPOutputStream(bos).use { it.write(batch.toByteArray()) }
        val request = OneTimeWorkRequestBuilder<NetworkRequestWorker>()
            .setInputData(workDataOf("body" to bos.toByteArray()))
            .build()
        WorkManager.getInstance(context).enqueue(request)
    }
}

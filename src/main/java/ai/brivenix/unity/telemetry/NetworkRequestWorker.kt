/*
 * Uploads one queued telemetry payload as a WorkManager job. The gzip bytes stored under the
 * "body" input key are inflated by decompress and written as a POST body to the companion's
 * endpoint. An HTTP 200 makes the job succeed; any other status, or a connection that is not HTTP,
 * asks WorkManager to retry later.
 */
package ai.brivenix.unity.telemetry

import ai.brivenix.unity.BrivenixLogger
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.zip.GZIPInputStream

class NetworkRequestWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {

        val url = URL(endpoint)
        // Opening runs on the IO dispatcher, and a non-HTTP connection becomes null and falls
        // through to retry.
        val connection = withContext(Dispatchers.IO) {
            url.openConnection()
        } as? HttpURLConnection

        return connection?.let {
            it.requestMethod = "POST"

            val compressed = inputData.getByteArray("body")
            BrivenixLogger.d("Compressed Size: ${compressed?.size}")
            val body = compressed?.let { decompress(it) }
            BrivenixLogger.d("Decompressed Size:  ${body?.size}")


            it.doOutput = true
            it.outputStream.use { out -> out.write(body!!) }

            val result = if (it.responseCode == 200) {
                it.inputStream.close()
                Result.success()
            } else {
                Result.retry()
            }
            it.disconnect()
            result

        } ?: Result.retry()

    }
    companion object {
        const val telemetryURL  = "https://game.prod.studio.example/telemetry/"
        /**
         * Mutable, so the target can be changed at runtime; each run reads it when doWork builds
         * its URL.
         */
        var endpoint = telemetryURL
    }
    fun decompress(byteArray: ByteArray): ByteArray {
        val gin = GZIPInputStream(ByteArrayInputStream(byteArray))
        val bos = ByteArrayOutputStream()
        val buf = ByteArray(256)
        var len = 0
        // Copies up to 256 bytes per read until read returns -1 at end of stream.
        while (gin.read(buf).also { len = it } >= 0) bos.write(buf, 0, len)
        return bos.toByteArray()
    }
}
